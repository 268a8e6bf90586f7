package uts.sdk.modules.diwSupport

/**
 * Module-internal, so Index.kt in this package can construct and read it.
 */
internal data class NativeCameraLaunchArgs(
    val maxDuration: Int,
    val captureMode: String,
    val enableEdit: Boolean
)
