package uts.sdk.modules.DCloudUniGetNetworkType

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * networkType is one of wifi, 2g, 3g, 4g, 5g, unknown, none, or a raw mobile subtype number.
 */
open class GetNetworkTypeSuccess(
    @JsonNotNull
    open var networkType: String,
) : UTSObject()
