/*
 * Reports the device's current connection kind to a caller through its success and complete
 * callbacks. Invoking the object gets the app activity, checks the network-state permission, then
 * looks at the active network. Wi-Fi gives "wifi". Mobile is narrowed by radio subtype into "2g",
 * "3g", "4g" or "5g". Any other type gives "unknown", and no active network gives "none". Each
 * branch builds one GetNetworkTypeSuccess and passes that same object to success and then
 * complete, each only when set.
 */
package uts.sdk.modules.DCloudUniGetNetworkType

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.utsArrayOf

internal object GetNetworkTypeAction : Function1<GetNetworkTypeOptions, Unit> {
    override fun invoke(options: GetNetworkTypeOptions) {
        // The non-null assertion throws if no activity is available, before any callback runs.
        val uniActivity = UTSAndroid.getUniActivity()!!
        val manager = (uniActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val permissionList = utsArrayOf("android.permission.ACCESS_NETWORK_STATE")
        // Without the permission the result is "none", the same value as having no active network,
        // so callers cannot tell the two apart.
        if (!UTSAndroid.checkSystemPermissionGranted(uniActivity, permissionList)) {
            val res = GetNetworkTypeSuccess(networkType = "none")
            options.success?.invoke(res)
            options.complete?.invoke(res)
        } else {
            val activeNetworkInfo = manager.getActiveNetworkInfo()
            if(activeNetworkInfo != null){
                // Only Wi-Fi and mobile types are matched; other transports such as Ethernet fall
                // through to "unknown".
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    val res = GetNetworkTypeSuccess(networkType = "wifi")
                    options.success?.invoke(res)
                    options.complete?.invoke(res)
                } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // The subtype is read only for mobile networks; for example HSPAP lands in the
                    // "3g" group and NR gives "5g".
                    val type = activeNetworkInfo.getSubtype()
                    // Unlisted subtypes are reported as their raw number
                    val res = GetNetworkTypeSuccess(networkType = when (type) {
                        TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                        TelephonyManager.NETWORK_TYPE_NR -> "5g"
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_IDEN,
                        TelephonyManager.NETWORK_TYPE_1xRTT -> "2g"
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_HSPAP,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_TD_SCDMA,
                        TelephonyManager.NETWORK_TYPE_IWLAN -> "3g"
                        else -> "$type"
                    })
                    options.success?.invoke(res)
                    options.complete?.invoke(res)
                } else {
                    val res = GetNetworkTypeSuccess(networkType = "unknown")
                    options.success?.invoke(res)
                    options.complete?.invoke(res)
                }
            }else{
                val res = GetNetworkTypeSuccess(networkType = "none")
                options.success?.invoke(res)
                options.complete?.invoke(res)
            }
        }
    }
}
