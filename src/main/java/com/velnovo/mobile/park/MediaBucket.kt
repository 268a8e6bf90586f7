package com.velnovo.mobile.park

import android.net.Uri

/**
 * One album folder of the picker; coverUri is its first item, count how many items it holds.
 */
data class MediaBucket(
    val id: String,
    val name: String,
    val coverUri: Uri?,
    val count: Int
)
