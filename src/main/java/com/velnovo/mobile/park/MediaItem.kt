/*
 * Describes one image or video found on the device, with its content URI, type, size and album.
 */
package com.velnovo.mobile.park

import android.net.Uri

data class MediaItem(
    val stableId: String,
    val id: Long,
    val uri: Uri,
    val mimeType: String,
    val isVideo: Boolean,
    val durationMs: Long,
    val size: Long,
    val dateAdded: Long,
    val bucketId: String,
    val bucketName: String
)
