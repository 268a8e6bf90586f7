package uts.sdk.modules.diwSupport

/**
 * Module-internal, for Index.kt. As a data class it gets value equality and copy().
 */
internal data class NativeAlbumLaunchArgs(
    val maxCount: Int,
    val mediaType: String,
    val enableOriginal: Boolean,
    val enableEdit: Boolean
)
