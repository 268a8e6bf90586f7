package uts.sdk.modules.DCloudUniGetNetworkType

import io.dcloud.uts.UTSObject

/**
 * Every callback is optional; GetNetworkTypeAction calls success and then complete with the same
 * result.
 */
open class GetNetworkTypeOptions(
    open var success: ((result: GetNetworkTypeSuccess) -> Unit)? = null,
    open var fail: ((result: Any) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()
