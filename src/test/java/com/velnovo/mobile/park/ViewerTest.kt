/*
 * Tests ViewerActivity by building it from an intent after the entry has launched, then calling
 * the WebViewClient, WebChromeClient and JavaScript interface it installs on its WebView directly,
 * because Robolectric's WebView only records what it is asked to load. picked and fileCallback
 * collect each file chooser answer, one list per answer and null for nothing chosen. Permission
 * and camera flows are answered by hand through the shadow's requested permissions and
 * started-for-result intents. Image sharing is checked through the chooser's EXTRA_STREAM and the
 * file it names.
 */
package com.velnovo.mobile.park

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslError
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** The web page viewer, its uploads, permissions, image sharing and hosted H5 pages. */
@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private lateinit var viewer: ViewerActivity
    private lateinit var web: WebView
    /**
     * Gains one entry per chooser answer: the picked URIs as a list, or null when the page is told
     * nothing was chosen.
     */
    private val picked = mutableListOf<List<Uri>?>()
    private val fileCallback = ValueCallback<Array<Uri>?> { picked.add(it?.toList()) }

    /**
     * By default opens the help page with its title; the hosted-page test passes HostedH5Config's
     * launch intent instead. The entry is launched first, in the same order as the app's normal
     * start.
     */
    private fun open(intent: Intent = ViewerActivity.buildIntent(Harness.app, "帮助", "https://a.example/help")) {
        Harness.launchEntry()
        viewer = Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()
        web = viewer.findViewById<WebView>(R.id.webview)!!
    }

    /**
     * A main-frame GET with a gesture, in which only the URL varies, is enough to drive the
     * viewer's error and link handling.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Throws if the id is missing from the layout, so a renamed view fails the test instead of
     * quietly reading false.
     */
    private fun visible(id: Int) = viewer.findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun text(id: Int) = viewer.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun pageWithTitleErrorRetrySslAndNavigation() {
        open()
        assertEquals("帮助", viewer.supportActionBar!!.title)
        assertEquals("https://a.example/help", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // A main-frame host lookup error swaps the WebView for the error container and shows the
        // description after a fixed prefix; retry swaps them back.
        client.onReceivedError(web, mainFrame("https://a.example/help"), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertTrue(visible(R.id.error_container))
        assertFalse(visible(R.id.webview))
        assertEquals("页面加载失败：net::ERR_NAME_NOT_RESOLVED", text(R.id.error_message))
        viewer.findViewById<View>(R.id.error_retry_button)!!.performClick()
        assertFalse(visible(R.id.error_container))
        assertTrue(visible(R.id.webview))

        // An expired certificate cancels the handler rather than proceeding, and reports the
        // expiry both in the error message and in a toast.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_EXPIRED, null as android.net.http.SslCertificate?, "https://a.example/"))
        assertTrue(shadowOf(handler).wasCancelCalled())
        assertEquals("页面加载失败：证书已过期", text(R.id.error_message))
        assertEquals(viewer.getString(R.string.viewer_ssl_error_toast), ShadowToast.getTextOfLatestToast())

        // https links stay in the WebView (false), while tel: is handed to another app as a
        // browsable VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(web, mainFrame("https://a.example/next")))
        assertTrue(client.shouldOverrideUrlLoading(web, mainFrame("tel:10086")))
        val handed = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handed.action)
        assertTrue(handed.hasCategory(Intent.CATEGORY_BROWSABLE))

        // Up goes back in history while the WebView can go back, and finishes the activity once it
        // cannot.
        val up: MenuItem = RoboMenuItem(android.R.id.home)
        shadowOf(web).setCanGoBack(true)
        viewer.onOptionsItemSelected(up)
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        viewer.onOptionsItemSelected(up)
        assertTrue(viewer.isFinishing)
    }

    /**
     * Only the mode and accept types vary. createIntent is GET_CONTENT for any type, which is the
     * intent the no-camera case expects to see started.
     */
    private fun chooserParams(vararg accept: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Registers a camera app for ACTION_IMAGE_CAPTURE; until this is called nothing resolves, and
     * the viewer offers only files.
     */
    private fun withCamera() = shadowOf(Harness.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Camera" } })

    @Test
    fun uploadTakesAPhotoOnceCameraIsAllowed() {
        withCamera()
        open()
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, fileCallback, chooserParams("image/*")))
        Harness.idle()
        val chooser = viewer.supportFragmentManager.findFragmentByTag("CHOOSER_DIALOG") as ChooserFragment
        assertEquals(listOf("file", "image"), chooser.requireArguments().getCharSequenceArray("keys")!!.map { it.toString() })
        assertEquals("请选择", chooser.dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Choosing the image entry asks for CAMERA first. The grant is set on the shadow before
        // replying, so any later permission check agrees with the result array.
        viewer.onSelect(chooser, "image", "拍照")
        assertEquals(Manifest.permission.CAMERA, shadowOf(viewer).lastRequestedPermission.requestedPermissions.single())
        shadowOf(Harness.app).grantPermissions(Manifest.permission.CAMERA)
        val asked = shadowOf(viewer).lastRequestedPermission
        // 0 is PERMISSION_GRANTED.
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        val camera = shadowOf(viewer).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera is told to write to a FileProvider URI under shared_images, and on RESULT_OK
        // with no data the viewer hands that same URI to the page.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(output.toString().startsWith("content://com.velnovo.app.mesphere.fileprovider/shared_images/image_"))
        shadowOf(viewer).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(output)), picked)
    }

    @Test
    fun uploadOffersFilesOrExplainsTheCameraOrCancels() {
        open()
        // Without a camera app only the file picker is offered, at once.
        shadowOf(web).webChromeClient.onShowFileChooser(web, fileCallback, chooserParams("image/*"))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(viewer).nextStartedActivityForResult.intent.action)

        withCamera()
        // With a rationale due for CAMERA, picking the image entry shows HINT_DIALOG instead of
        // asking, and the page callback receives null so the page is not left waiting.
        shadowOf(Harness.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        shadowOf(web).webChromeClient.onShowFileChooser(web, fileCallback, chooserParams(".jpg"))
        Harness.idle()
        var chooser = viewer.supportFragmentManager.findFragmentByTag("CHOOSER_DIALOG") as ChooserFragment
        viewer.onSelect(chooser, "image", "拍照")
        Harness.idle()
        assertNotNull(viewer.supportFragmentManager.findFragmentByTag("HINT_DIALOG"))
        // Holds a single null, because the first call only started the file picker and added
        // nothing.
        assertEquals(listOf<List<Uri>?>(null), picked)

        shadowOf(web).webChromeClient.onShowFileChooser(web, fileCallback, chooserParams("*/*"))
        Harness.idle()
        chooser = viewer.supportFragmentManager.findFragmentByTag("CHOOSER_DIALOG") as ChooserFragment
        chooser.dialog!!.cancel()
        Harness.idle()
        assertEquals(listOf<List<Uri>?>(null, null), picked)
    }

    /**
     * answer stays null while the request is pending; it becomes the granted resources, or an
     * empty list on deny.
     */
    private class Request(private vararg val resources: String) : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin() = Uri.parse("https://a.example")
        override fun getResources() = arrayOf(*resources)
        override fun grant(granted: Array<out String>) { answer = granted.toList() }
        override fun deny() { answer = emptyList() }
    }

    @Test
    fun pageCameraAndMicPermissions() {
        open()
        val chrome = shadowOf(web).webChromeClient
        // Nothing is answered until the system permission result arrives. With CAMERA granted and
        // RECORD_AUDIO refused (0, -1), only video capture is granted to the page.
        val both = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(both)
        assertNull(both.answer)
        shadowOf(Harness.app).grantPermissions(Manifest.permission.CAMERA)
        val asked = shadowOf(viewer).lastRequestedPermission
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), both.answer)

        // With a rationale due for the microphone, the page is denied at once and a hint dialog
        // points to system settings.
        shadowOf(Harness.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val mic = Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(mic)
        assertEquals(emptyList<String>(), mic.answer)
        Harness.idle()
        val hint = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("网页需要麦克风权限，请在系统设置中开启", hint.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /**
     * Takes the next started chooser and reads the stream URI of the intent it wraps, throwing if
     * either is missing.
     */
    private fun sharedStream(): Uri {
        val chooser = shadowOf(viewer).nextStartedActivity
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    @Test
    fun longPressedImageIsSavedAndShared() {
        open()
        val host = shadowOf(web).getJavascriptInterface("\$\$HOST") as ViewerActivity.WebViewInterface
        // 117 with a data URL decodes the base64 payload into filesDir/sharedImages and shares it;
        // the file is named image_ plus digits, with an extension from the MIME type, here png.
        host.syscall(117, "data:image/png;base64," + android.util.Base64.encodeToString(byteArrayOf(1, 2, 3), 0))
        val base64 = sharedStream()
        assertTrue(base64.toString().matches(Regex("content://com.velnovo.app.mesphere.fileprovider/shared_images/image_\\d+\\.png")))
        // The bytes on disk must equal the decoded 1, 2, 3, so the image is stored without
        // re-encoding.
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(File(viewer.filesDir, "sharedImages/" + base64.lastPathSegment).readBytes()))

        // A loopback server on a free port answers /a with two bytes typed image/webp, so the
        // download path runs without outside network access.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/a") { it.responseHeaders.add("Content-Type", "image/webp"); it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write(byteArrayOf(7, 8)) } }
            start()
        }
        try {
            host.syscall(117, "http://localhost:${server.address.port}/a")
            val end = System.currentTimeMillis() + 10_000
            // The download is awaited by polling for the share chooser for up to ten seconds,
            // idling between checks; the server is stopped whether or not the chooser appears.
            while (shadowOf(viewer).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                Thread.sleep(10); Harness.idle()
            }
        } finally {
            server.stop(0)
        }
        val downloaded = sharedStream()
        // Downloads are named download_ plus digits, with the extension taken from the response's
        // Content-Type, here webp.
        assertTrue(downloaded.lastPathSegment!!.matches(Regex("download_\\d+\\.webp")))
        assertTrue(byteArrayOf(7, 8).contentEquals(File(viewer.filesDir, "sharedImages/" + downloaded.lastPathSegment).readBytes()))
    }

    @Test
    fun hostedPageHidesToolbarMarksAgentAndGetsItsConfig() {
        // The hosted launch intent hides the app bar, appends DIWParkHostedH5/1.0 to the user
        // agent and loads the hosted URL with the embedded, source and env parameters.
        open(HostedH5Config.buildLaunchIntent(Harness.app))
        assertFalse(visible(R.id.appbar))
        assertTrue(web.settings.userAgentString.endsWith("DIWParkHostedH5/1.0"))
        val url = "https://h5.park.example/?embedded=1&source=park-android&env=prod"
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // A page start evaluates a script that assigns window.__DIW_HOSTED_H5_CONFIG__; only the
        // script's frame is checked here, not the JSON inside it.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        val script = shadowOf(web).lastEvaluatedJavascript
        assertTrue(script.startsWith("window.__DIW_HOSTED_H5_CONFIG__={") && script.endsWith(";true;"))
        val host = shadowOf(web).getJavascriptInterface("\$\$HOST") as ViewerActivity.WebViewInterface
        // In hosted mode the $$HOST interface reports isHostedApp and a launch context JSON
        // holding embedded, the loaded URL and the title.
        assertTrue(host.isHostedApp)
        val context = JSONObject(host.launchContext)
        assertEquals(listOf(true, url, "园区"), listOf(context.getBoolean("embedded"), context.getString("url"), context.getString("title")))
    }
}
