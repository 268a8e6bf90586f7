package com.velnovo.mobile.park

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SysCallTest {
    @Test
    fun checkLocationPermission() {
        Harness.launchEntry()
        assertEquals(false, Harness.SysCall(52).run().last.data)
        shadowOf(Harness.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val call = Harness.SysCall(52).run()
        assertTrue(call.returned.isAsync)
        assertEquals(true, call.last.data)
    }
}
