/*
 * Exercises QmfPayModule.pay with a fastjson argument and a callback that records each answer
 * together with whether it ran on the main looper. One test drives the WeChat path end to end: it
 * builds WXPayEntryActivity with an intent shaped like WeChat's and routes what the pay SDK hears
 * back into the module's still-pending pay.
 */
package com.velnovo.mobile.park

import android.os.Bundle
import android.content.Intent
import com.alibaba.fastjson.JSONObject
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.tencent.mm.opensdk.channel.a.b
import com.tencent.mm.opensdk.modelpay.PayResp
import com.velnovo.app.mesphere.QmfPayModule
import com.velnovo.app.mesphere.wxapi.WXEntryActivity
import com.velnovo.app.mesphere.wxapi.WXPayEntryActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Pay through the pay SDK's stand-in, which never pays, and the WeChat callbacks. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    /**
     * Pairs each callback argument with true when the callback ran on the main thread; tests read
     * it with single, so a second answer fails them.
     */
    private val answers = mutableListOf<Pair<Any?, Boolean>>()
    /**
     * Given a UniSDKInstance over the test application before any pay call is made.
     */
    private val module = QmfPayModule().apply { mUniSDKInstance = UniSDKInstance(Harness.app) }

    /**
     * Every value is put in as a string, so payData carries its JSON as text.
     */
    private fun pay(vararg pairs: Pair<String, String>) = module.pay(JSONObject().apply { pairs.forEach { put(it.first, it.second) } }) {
        answers.add(it to (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()))
    }

    @Test
    fun payIsAnsweredNotPaidOnceOnTheMainThread() {
        pay("payData" to "{\"orderId\":\"1\"}", "payChannel" to "ALIPAY")
        Harness.idle()
        // single fails if the callback ran zero times or twice, which is how "once" in the test
        // name is checked.
        val (answer, onMain) = answers.single()
        answer as JSONObject
        assertEquals(UnifyPayPlugin.CODE_NOT_PAID, answer.getString("resultCode"))
        assertTrue(answer.getString("resultInfo").endsWith("channel 02"))
        assertTrue(onMain)
    }

    @Test
    fun emptyPayDataIsRefusedWithoutARequest() {
        pay("payData" to "", "payChannel" to "WEIXIN")
        Harness.idle()
        // A refused call answers under the key code, not resultCode, so refusals and pay results
        // use different keys.
        assertEquals("INVALID_PARAM", (answers.single().first as JSONObject).getString("code"))
    }

    @Test
    fun weChatPayResponseReachesThePendingPayAndFinishes() {
        // Called before the listener is set, so this pay is still pending when the WeChat response
        // arrives.
        pay("payData" to "{}", "payChannel" to "WEIXIN")
        // What the pay SDK hears from WeChat goes on to the module, whose pay is still pending.
        val heard = mutableListOf<String>()
        UnifyPayPlugin.getInstance(Harness.app).setListener { code, info -> heard.add("$code $info"); module.onResult(code, info) }
        // The intent as WeChat sends it: its token, package and the SDK's checksum around the response.
        val content = "weixin://sendresp"
        val fromWeChat = Intent().putExtras(Bundle().also { PayResp().apply { errCode = 0 }.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 1)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", b.a(content, 1, "com.tencent.mm"))
        // Building and setting up the activity is enough for it to handle the intent and finish.
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, fromWeChat).setup().get()
        Harness.idle()
        assertTrue(activity.isFinishing)
        // The listener sees the code and info followed by ", WeChat response", and the module
        // passes the same not-paid code on to the pay's callback.
        assertEquals("${UnifyPayPlugin.CODE_NOT_PAID} ${UnifyPayPlugin.INFO_NOT_PAID}, WeChat response", heard.single())
        assertEquals(UnifyPayPlugin.CODE_NOT_PAID, (answers.single().first as JSONObject).getString("resultCode"))

        // WXEntryActivity started with no extras must still finish on its own.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().isFinishing)
    }
}
