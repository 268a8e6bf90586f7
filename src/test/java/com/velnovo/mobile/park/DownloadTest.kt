/*
 * Runs the app update download end to end against a loopback JDK HttpServer that serves a fixed
 * 300,000-byte body at /app.apk. Each test triggers magic 601, then builds
 * AppUpdateDownloadService itself from the intent that call queued. It polls magic 602 for the
 * status JSON and finally checks the file on disk and the logged requests. The fields status and
 * chunkDelayMs are changed per test to force an HTTP error or to slow the stream, so cancel and
 * overlapping runs have time to act.
 */
package com.velnovo.mobile.park

import android.content.Intent
import android.os.Environment
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/** The app update download through magics 601 to 603 and the foreground service. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Byte values repeat every 251 bytes, which does not line up with the 8192-byte chunks, so
     * resuming at a wrong offset breaks contentEquals.
     */
    private val body = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * Synchronized because server handler threads append while the test thread reads.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    private var status = 200
    private var chunkDelayMs = 0L
    /**
     * Port 0 lets the system pick a free port; the server binds to loopback only.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/app.apk") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            // Logs entries such as "HEAD", "GET" or "GET bytes=100000-".
            requests.add("${exchange.requestMethod} ${range ?: ""}".trim())
            // Parses only the open-ended "bytes=N-" form; any other Range form would throw in
            // toInt.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // A forced status wins. Otherwise a ranged request gets 206 and a plain one 200.
            val code = if (status != 200) status else if (range != null) 206 else 200
            // Sends the remaining length even for HEAD, so a HEAD without Range reports the full
            // 300000.
            exchange.responseHeaders.add("Content-Length", (body.size - from).toString())
            // A length of -1 means no body, used for HEAD and error responses.
            exchange.sendResponseHeaders(code, if (exchange.requestMethod == "HEAD" || code >= 400) -1 else (body.size - from).toLong())
            if (exchange.requestMethod == "GET" && code < 400) {
                // Swallows write failures when the client drops the connection mid-stream, as on
                // cancel.
                runCatching {
                    exchange.responseBody.use { out ->
                        for (offset in from until body.size step 8192) {
                            // There are 37 chunks; the last one holds 300000 - 36 * 8192 = 5088
                            // bytes.
                            out.write(body, offset, minOf(8192, body.size - offset))
                            out.flush()
                            // A full body takes about 37 × the delay: roughly 0.7 s at 20 ms and
                            // 5.5 s at 150 ms.
                            Thread.sleep(chunkDelayMs)
                        }
                    }
                }
            }
            exchange.close()
        }
        start()
    }
    private val url = "http://localhost:${server.address.port}/app.apk"

    @After
    fun stop() = server.stop(0)

    private fun target() = File(Harness.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk")

    /** Magic 601, then the service it asked for, started as the system would. */
    private fun start(): Harness.SysCall {
        val call = Harness.SysCall(601, url, "app.apk", "更新").run()
        // Robolectric only records the service start requested by 601, so the test builds the
        // service from that intent and runs create and startCommand itself.
        val intent = shadowOf(Harness.app).nextStartedService
        Robolectric.buildService(AppUpdateDownloadService::class.java, intent).create().startCommand(0, 1)
        return call
    }

    private fun waitFor(vararg statuses: String): JSONObject {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // Each poll issues magic 602 and reads the state JSON from the last result's data.
            val state = JSONObject(Harness.SysCall(602).run().last.data as String)
            if (state.getString("status") in statuses) return state
            Thread.sleep(20)
        }
        throw AssertionError("no ${statuses.toList()}")
    }

    @Test
    fun downloadsAndReportsState() {
        Harness.launchEntry()
        val call = start()
        // 601 answers "1".
        assertEquals("1", call.last.data)
        val state = waitFor("completed", "failed")
        assertEquals("completed", state.getString("status"))
        assertEquals(100, state.getInt("progress"))
        assertEquals(target().path, state.getString("filePath"))
        assertTrue(body.contentEquals(target().readBytes()))
        // With no existing file, the client sends a single GET and no HEAD.
        assertEquals(listOf("GET"), requests)
    }

    @Test
    fun resumesAPartialFileWithARange() {
        target().apply { parentFile!!.mkdirs() }.writeBytes(body.copyOf(100_000))
        start()
        assertEquals("completed", waitFor("completed", "failed").getString("status"))
        assertTrue(body.contentEquals(target().readBytes()))
        // With a partial file, a HEAD learns the size, then a ranged GET continues from the file's
        // length.
        assertEquals(listOf("HEAD", "GET bytes=100000-"), requests)
    }

    @Test
    fun aCompleteFileIsKnownByItsLength() {
        target().apply { parentFile!!.mkdirs() }.writeBytes(body)
        start()
        assertEquals("completed", waitFor("completed", "failed").getString("status"))
        // A file already at full length needs only the HEAD.
        assertEquals(listOf("HEAD"), requests)
    }

    @Test
    fun anHttpErrorFails() {
        status = 500
        start()
        val state = waitFor("completed", "failed")
        assertEquals("failed", state.getString("status"))
        assertTrue(state.getString("reason").startsWith("HTTP 500"))
    }

    @Test
    fun aDownloadStartedWhileTheLastOneWindsDownKeepsTheService() {
        Harness.launchEntry()
        // The service instance is kept so the second download's intent reaches the same object.
        Harness.SysCall(601, url, "app.apk", "更新").run()
        val service = Robolectric.buildService(AppUpdateDownloadService::class.java, shadowOf(Harness.app).nextStartedService)
            .create().startCommand(0, 1)
        waitFor("completed")
        target().delete()
        chunkDelayMs = 150
        Harness.SysCall(601, url, "app.apk", "更新").run()
        // Delivers the second start to the same service with start id 2.
        service.withIntent(shadowOf(Harness.app).nextStartedService).startCommand(0, 2)
        waitFor("running")
        // The first run's two-second pause ends while the second still downloads.
        Thread.sleep(2500)
        // The service must not have stopped itself, even though the first job has ended.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("completed", waitFor("cancelled", "completed", "failed").getString("status"))
    }

    @Test
    fun cancelStopsARunningDownload() {
        Harness.launchEntry()
        // The 20 ms delay per chunk keeps the download running long enough to cancel it.
        chunkDelayMs = 20
        start()
        waitFor("running")
        // 603 answers true and queues a service start with ACTION_CANCEL. The test checks that
        // intent's action but does not deliver it to a service.
        assertEquals(true, Harness.SysCall(603).run().last.data)
        val cancel = shadowOf(Harness.app).nextStartedService
        assertEquals(AppUpdateDownloadService.ACTION_CANCEL, cancel.action)
        val state = waitFor("cancelled", "completed", "failed")
        assertEquals("cancelled", state.getString("status"))
        // The partial file is left shorter than the body.
        assertTrue(target().length() < body.size)
    }
}
