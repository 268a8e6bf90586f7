/*
 * Drives GetNetworkTypeAction against ConnectivityManager shadow state to check how connection
 * types and mobile subtypes map to network type strings. It also checks that without
 * ACCESS_NETWORK_STATE the answer is none, even on wifi.
 */
package com.velnovo.mobile.park

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import uts.sdk.modules.DCloudUniGetNetworkType.GetNetworkTypeAction
import uts.sdk.modules.DCloudUniGetNetworkType.GetNetworkTypeOptions
import uts.sdk.modules.DCloudUniGetNetworkType.GetNetworkTypeSuccess

/** The network type module, on the launched app. */
@RunWith(RobolectricTestRunner::class)
class NetworkTypeTest {
    /**
     * success and complete must each be called once with the same object, and the action must
     * answer synchronously, because seen is checked right after the constructor returns.
     */
    private fun networkType(): String {
        val seen = mutableListOf<Any>()
        GetNetworkTypeAction(GetNetworkTypeOptions(success = { seen.add(it) }, complete = { seen.add(it) }))
        assertEquals(2, seen.size)
        assertEquals(seen[0], seen[1])
        return (seen[0] as GetNetworkTypeSuccess).networkType
    }

    /**
     * Builds a connected, available NetworkInfo; only the type and subtype vary between cases.
     */
    private fun active(type: Int, subtype: Int) = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED)

    @Test
    fun reportsWifiMobileAndNone() {
        val entry = Harness.launchEntry().get()
        val connectivity = shadowOf(entry.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(active(ConnectivityManager.TYPE_WIFI, 0))
        // ACCESS_NETWORK_STATE has not been granted yet, so wifi still reads as none.
        assertEquals("none", networkType())

        shadowOf(Harness.app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertEquals("wifi", networkType())
        // The mobile subtype decides the generation: LTE gives 4g, HSPAP 3g, IDEN 2g and NR 5g.
        connectivity.setActiveNetworkInfo(active(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE))
        assertEquals("4g", networkType())
        connectivity.setActiveNetworkInfo(active(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP))
        assertEquals("3g", networkType())
        connectivity.setActiveNetworkInfo(active(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_IDEN))
        assertEquals("2g", networkType())
        connectivity.setActiveNetworkInfo(active(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR))
        assertEquals("5g", networkType())
        // A null active network also gives none, even with the permission held.
        connectivity.setActiveNetworkInfo(null)
        assertEquals("none", networkType())
    }
}
