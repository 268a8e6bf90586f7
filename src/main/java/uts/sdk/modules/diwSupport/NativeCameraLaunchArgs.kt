package uts.sdk.modules.diwSupport

/**
 * File-private, so code in other files cannot construct or read it.
 */
private data class NativeCameraLaunchArgs(
    val maxDuration: Int,
    val captureMode: String,
    val enableEdit: Boolean
)
