/*
 * Exercises the script-facing cache and config entry points by calling each ImplByJs function with
 * a success and a fail callback. The call helper blocks until one callback fires and turns its
 * arguments into a list, so a test can compare a whole outcome with one assertEquals. The set, get
 * and keys wrappers cover the common ops; get and keys unwrap the single success argument. The
 * other ops are called inline with the same pattern, and their success arguments become the
 * asserted lists.
 */
package com.velnovo.mobile.park

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.diwSupport.*
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** App config and the local key/value cache, called as the runtime calls them. */
@RunWith(RobolectricTestRunner::class)
class CacheTest {
    /** Runs one op and returns what reached success, or "fail" and the message. */
    private fun call(start: (success: UTSCallback, fail: UTSCallback) -> Unit): List<Any?> {
        // Counts one callback: whichever of success or fail fires first releases the await.
        val latch = CountDownLatch(1)
        // Written on the callback's thread and read after await; the latch's countDown and await
        // make the write visible to the test thread.
        var result: List<Any?> = emptyList()
        fun callback(tag: String?) = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                // The success callback is tagged null and adds nothing, so its arguments pass
                // through as they are; a failure with message "m" becomes ["fail", "m"].
                result = listOfNotNull(tag) + args.toList()
                latch.countDown()
                return null
            }
        }
        start(callback(null), callback("fail"))
        // Fails the test after 10 seconds with no callback, instead of hanging.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return result
    }

    private fun set(k: String, v: String) = call { s, f -> cacheSetStringImplByJs(CacheSetStringOpJSONObject().apply { key = k; value = v; success = s; fail = f }) }
    /**
     * single() throws unless exactly one value arrived, so a failure carrying a message (two
     * elements) also makes get throw.
     */
    private fun get(k: String) = call { s, f -> cacheGetStringImplByJs(CacheGetStringOpJSONObject().apply { key = k; success = s; fail = f }) }.single()
    private fun keys(p: String) = call { s, f -> cacheGetKeysByPrefixImplByJs(CacheGetKeysByPrefixOpJSONObject().apply { prefix = p; success = s; fail = f }) }.single()

    @Test
    fun appConfigReplacesEachOrigin() {
        val config = setupAppConfigBaseByJs(DIWAppConfigBaseJSONObject().apply {
            origin = "https://mes.park.example"; apiBaseUrl = "https://api.x.example:8443/v1/"
            imUrl = "wss://im.x.example/ws?x=1"; hubUrl = "hub"; docUrl = "http://doc.x.example"
        })
        assertEquals(listOf("https://portal.example", "https://portal.example/v1/", "wss://portal.example/ws?x=1", "hub", "http://portal.example"),
            listOf(config.origin, config.apiBaseUrl, config.imUrl, config.hubUrl, config.docUrl))
    }

    @Test
    fun setGetRemoveInfoClear() {
        // A successful set calls success with no arguments.
        assertEquals(emptyList<Any?>(), set("a", "1"))
        set("a", "2")
        set("b", "3")
        assertEquals("2", get("a"))
        // A missing key reads back as an empty string, not as null or a failure.
        assertEquals("", get("missing"))
        call { s, f -> cacheRemoveImplByJs(CacheRemoveOpJSONObject().apply { key = "b"; success = s; fail = f }) }
        // After removing "b", only "a" is listed; the second and third values are pinned at 0 and
        // Int.MAX_VALUE.
        assertEquals(listOf(listOf("a"), 0, Int.MAX_VALUE), call { s, f -> cacheGetInfoImplByJs(CacheGetInfoOpJSONObject().apply { success = s; fail = f }) })
        call { s, f -> cacheClearImplByJs(CacheClearOpJSONObject().apply { success = s; fail = f }) }
        assertEquals("", get("a"))
    }

    @Test
    fun batchOpsKeepKeyOrder() {
        call { s, f -> cacheSetStringsImplByJs(CacheSetStringsOpJSONObject().apply {
            // Keys pair with values by index, and a repeated key keeps the later value: k2 gets
            // "x", then "z". k1 gets "y". The fourth key has no value, and k3 then reads as empty.
            keys = utsArrayOf("k2", "k1", "k2", "k3"); values = utsArrayOf("x", "y", "z"); success = s; fail = f }) }
        assertEquals("", get("k3"))
        val got = call { s, f -> cacheGetStringsImplByJs(CacheGetStringsOpJSONObject().apply { keys = utsArrayOf("k1", "nope", "k2"); success = s; fail = f }) }
        // Values come back as one list argument, in request order, with "" for a missing key.
        assertEquals(listOf("y", "", "z"), got.single())
        call { s, f -> cacheRemoveKeysImplByJs(CacheRemoveKeysOpJSONObject().apply { keys = utsArrayOf("k1", "k2"); success = s; fail = f }) }
        assertEquals(listOf("", ""), listOf(get("k1"), get("k2")))
    }

    @Test
    fun prefixIsLiteralAndCountsStatsAndCleansExpired() {
        set("feed_1_10", """{"expireAt":100}""")
        set("feed_1_20", """{"expireAt":300}""")
        set("feed_2_5", "plain")
        set("feedX1", """{"expireAt":1}""")
        set("a%b", "v")
        set("aXb", "v")
        // The prefix is matched literally. "_" and "%" are not wildcards as they would be in SQL
        // LIKE, so "feedX1" and "aXb" are excluded.
        assertEquals(listOf("feed_1_10", "feed_1_20", "feed_2_5"), keys("feed_"))
        assertEquals(listOf("a%b"), keys("a%"))
        val stats = call { s, f -> cacheGetStatsByPrefixImplByJs(CacheGetStatsByPrefixOpJSONObject().apply { prefix = "feed_"; success = s; fail = f }) }
        // Count, then size: the three values are 16, 16 and 5 characters, doubled, giving 74. Key
        // lengths are not part of the expected size.
        assertEquals(listOf(3, (16 + 16 + 5) * 2), stats)
        // With now = 200, feed_1_10 (expireAt 100) is removed. feed_1_20 (300) stays, and so does
        // the non-JSON "plain" value, so one key is cleaned.
        val cleaned = call { s, f -> cacheCleanExpiredByPrefixImplByJs(CacheCleanExpiredByPrefixOpJSONObject().apply { prefix = "feed_"; now = 200; success = s; fail = f }) }
        assertEquals(listOf(1), cleaned)
        assertEquals(listOf("feed_1_20", "feed_2_5"), keys("feed_"))
        // feedX1 is outside the prefix, so it survives despite expireAt 1.
        assertEquals(listOf("feedX1"), keys("feedX"))
        call { s, f -> cacheRemoveByPrefixImplByJs(CacheRemoveByPrefixOpJSONObject().apply { prefix = "feed_"; success = s; fail = f }) }
        assertEquals(emptyList<String>(), keys("feed_"))
        assertEquals(listOf("feedX1"), keys("feed"))
    }

    @Test
    fun pagesNewestFirstWithCursor() {
        // The keys are inserted out of order; the expected pages list them in descending key
        // order.
        listOf("feed_1_100", "feed_2_50", "feed_2_60", "feed_1_200", "feed_3_1").forEach { set(it, "v$it") }
        val pages = mutableListOf<List<Any?>>()
        var cursor: String? = null
        do {
            val page = call { s, f -> cacheGetPageStringsByPrefixImplByJs(CacheGetPageStringsByPrefixOpJSONObject().apply {
                // this.cursor is the request property; the bare cursor resolves to the local
                // variable. Without this., the line would only assign the local to itself.
                prefix = "feed_"; limit = 2; this.cursor = cursor; success = s; fail = f }) }
            pages.add(page)
            // A page is [keys, values, next cursor, has more]. The cursor is the page's last key,
            // and "" on the final page.
            cursor = page[2] as String
        } while (page[3] == true)
        // Five keys at limit 2 give three pages of 2, 2 and 1 entries.
        assertEquals(listOf(
            listOf(UTSArray(listOf("feed_3_1", "feed_2_60")), UTSArray(listOf("vfeed_3_1", "vfeed_2_60")), "feed_2_60", true),
            listOf(UTSArray(listOf("feed_2_50", "feed_1_200")), UTSArray(listOf("vfeed_2_50", "vfeed_1_200")), "feed_1_200", true),
            listOf(UTSArray(listOf("feed_1_100")), UTSArray(listOf("vfeed_1_100")), "", false),
        ), pages)
    }
}
