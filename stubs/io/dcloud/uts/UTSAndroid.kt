/*
 * Stand-in for the hybrid runtime's UTSAndroid (the runtime is a host program that no registry
 * serves): the runtime activity that is current and the app context, which the runtime's own
 * activity and application hand in, and the permission check its modules call.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object UTSAndroid {
    private var uniActivity: Activity? = null
    private var appContext: Context? = null

    @JvmStatic
    fun getUniActivity(): Activity? = uniActivity

    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    @JvmStatic
    fun getAppContext(): Context? = appContext

    @JvmStatic
    fun setAppContext(context: Context?) {
        appContext = context
    }

    fun checkSystemPermissionGranted(context: Context, permissions: UTSArray<String>): Boolean {
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
