package uts.sdk.modules.diwSupport

/**
 * Private to this file. As a data class it gets value equality and copy().
 */
private data class NativeAlbumLaunchArgs(
    val maxCount: Int,
    val mediaType: String,
    val enableOriginal: Boolean,
    val enableEdit: Boolean
)
