package com.velnovo.mobile.park

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uts.sdk.modules.diwSupport.DIWSysCallParamsJSONObject
import uts.sdk.modules.diwSupport.DIWSysCallResult
import uts.sdk.modules.diwSupport.DIWSysCallReturn
import uts.sdk.modules.diwSupport.syscall0ByJs

/** Starts the app as the launcher does and calls into it as the runtime does. */
object Harness {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Privacy accepted, launcher started, and its hand-off followed to the entry activity. */
    fun launchEntry(): ActivityController<ParkEntryActivity> {
        // FileProvider keeps each authority's roots in a static map, which outlives the previous
        // test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        PrivacyHelper.acceptPrivacyAgreement(app)
        val main = Robolectric.buildActivity(ParkMainActivity::class.java).setup()
        val next = shadowOf(main.get()).nextStartedActivity
        return Robolectric.buildActivity(ParkEntryActivity::class.java, next).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun options(vararg pairs: Pair<String, Any?>) = UTSJSONObject().apply {
        pairs.forEach { set(it.first, it.second) }
    }

    /** A callback that records every call's arguments. */
    class Recorder : UTSCallback() {
        val calls = mutableListOf<List<Any?>>()
        override fun invoke(vararg args: Any?): Any? {
            calls.add(args.toList())
            return null
        }
    }

    /** syscall0ByJs with the results that reach complete, after the main looper ran. */
    class SysCall(magic: Int, vararg args: Any?) {
        val results = mutableListOf<DIWSysCallResult>()
        val params = DIWSysCallParamsJSONObject().apply {
            this.magic = magic
            this.args = UTSArray<Any>(args.map { it as Any })
            complete = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? {
                    results.add(args[0] as DIWSysCallResult)
                    return null
                }
            }
        }
        lateinit var returned: DIWSysCallReturn

        fun run(): SysCall {
            returned = syscall0ByJs(params)
            idle()
            return this
        }

        val last: DIWSysCallResult get() = results.last()
    }
}
