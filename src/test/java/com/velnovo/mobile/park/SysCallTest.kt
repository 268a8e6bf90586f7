/*
 * Runs syscall magics against a freshly launched ParkEntryActivity and reads their answers through
 * Harness.SysCall. run returns the call, results lists every answer received so far, and last is
 * the newest, with ok, msg and data. Calls that start activities are checked through the entry's
 * shadow, where chosen unwraps a chooser to the intent inside it. Some answers only come after a
 * permission result or a biometric callback, so the tests deliver those by hand before reading
 * last.
 */
package com.velnovo.mobile.park

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import androidx.biometric.BiometricPrompt
import android.net.Uri
import android.provider.Settings
import com.rajat.pdfviewer.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The syscall0ByJs magics answered through DIWSysCallResult. */
@RunWith(RobolectricTestRunner::class)
class SysCallTest {
    private lateinit var entry: ParkEntryActivity

    @Before
    fun launch() {
        // Relaunched before every test; each call in a test goes through this activity and its
        // shadow.
        entry = Harness.launchEntry().get()
    }

    /**
     * Takes the next started intent; the non-null return type makes it throw if nothing was
     * started.
     */
    private fun started(): Intent = shadowOf(entry).nextStartedActivity
    /**
     * Fails unless the started intent is a chooser, then returns the EXTRA_INTENT it wraps,
     * throwing if that is absent.
     */
    private fun chosen(): Intent = started().let {
        assertEquals(Intent.ACTION_CHOOSER, it.action)
        it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun locationPermissionRequestCheckAndSettings() {
        // 52 reports whether the location permission is held, which is false before any grant.
        assertEquals(false, Harness.SysCall(52).run().last.data)
        // 51 asks for permission and gives no answer until the permission result comes in; one
        // grant out of the two requested is enough for true.
        val request = Harness.SysCall(51).run()
        assertTrue(request.results.isEmpty())
        val asked = shadowOf(entry).lastRequestedPermission
        entry.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals(true, request.last.data)
        shadowOf(Harness.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(true, Harness.SysCall(52).run().last.data)

        // 53 opens this package's app details settings and answers true.
        assertEquals(true, Harness.SysCall(53).run().last.data)
        val settings = started()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.velnovo.app.mesphere"), settings.data)
    }

    @Test
    fun shareTextDialAndMarket() {
        // 137 shares the text through a chooser; 400 also goes through a chooser, with a DIAL
        // intent and a tel: URI built from the number.
        val share = Harness.SysCall(137, "你好").run()
        assertTrue(share.last.ok)
        assertEquals("你好", chosen().getStringExtra(Intent.EXTRA_TEXT))
        Harness.SysCall(400, "10086").run()
        chosen().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals(Uri.parse("tel:10086"), it.data) }
        // 123 opens the market page and answers true. With checkActivities(true) an intent that
        // resolves nowhere cannot be started, and 123 answers false instead of throwing.
        assertEquals(true, Harness.SysCall(123).run().last.data)
        assertEquals(Uri.parse("market://details?id=com.velnovo.app.mesphere"), started().data)
        shadowOf(Harness.app).checkActivities(true)
        assertEquals(false, Harness.SysCall(123).run().last.data)
    }

    @Test
    fun pdfOpensViewerAndSharesThroughFileProvider() {
        // 588 opens PdfViewerActivity for the URL and title it is given.
        assertTrue(Harness.SysCall(588, "https://doc.example/a.pdf", "合同").run().last.ok)
        assertEquals(PdfViewerActivity::class.java.name, started().component!!.className)

        // 413 shares a cache file as a FileProvider URI under the cache path; a path outside the
        // provider's roots cannot be shared and shows the pdf_share_failed toast instead.
        val pdf = File(entry.cacheDir, "a.pdf").apply { writeText("%PDF-1.4") }
        Harness.SysCall(413, pdf.path).run()
        val share = chosen()
        assertEquals("application/pdf", share.type)
        assertEquals("content://com.velnovo.app.mesphere.fileprovider/cache/a.pdf",
            share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        Harness.SysCall(413, "/outside/b.pdf").run()
        assertEquals(entry.getString(R.string.pdf_share_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun documentViewerOpensTheFileWithItsName() {
        // 360 passes the path and display name through unchanged as the viewer's url and title
        // extras.
        assertTrue(Harness.SysCall(360, "/data/doc/a.docx", "周报.docx").run().last.ok)
        val viewer = started()
        assertEquals(ViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals("/data/doc/a.docx", viewer.getStringExtra(ViewerActivity.KEY_URL))
        assertEquals("周报.docx", viewer.getStringExtra(ViewerActivity.KEY_TITLE))
    }

    @Test
    fun biometricsSupportAndAuthentication() {
        // 430 reports biometric support. 431 shows a prompt built from three texts and answers
        // only when authentication ends.
        assertEquals(true, Harness.SysCall(430).run().last.data)
        val auth = Harness.SysCall(431, "验证", "请验证指纹", "取消").run()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Harness.idle()
        // Success answers ok with an empty msg and data true; a cancel error answers cancel with
        // data false.
        assertEquals(listOf(true, "", true), auth.results.map { listOf(it.ok, it.msg, it.data) }.single())
        val cancelled = Harness.SysCall(431, "验证", "请验证指纹", "取消").run()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_CANCELED, "已取消")
        Harness.idle()
        assertEquals(listOf(false, "cancel", false), cancelled.results.map { listOf(it.ok, it.msg, it.data) }.single())

        // Once the manager reports that it cannot authenticate, 430 on a relaunched entry answers
        // false.
        Shadow.extract<ShadowBiometricManager>(Harness.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        Harness.launchEntry()
        assertEquals(false, Harness.SysCall(430).run().last.data)
    }

    @Test
    fun unknownMagicAndMagic16ReturnTheDefaultWithoutCompleting() {
        // Both 16 and the unknown 9999 give a plain return that is neither async nor magic, with a
        // null result and no answer, so nothing should wait on them.
        for (magic in listOf(16, 9999)) {
            val call = Harness.SysCall(magic).run()
            assertFalse(call.returned.isAsync)
            assertFalse(call.returned.isMagic)
            assertNull(call.returned.result)
            assertTrue(call.results.isEmpty())
        }
    }

    @Test
    fun clearCacheWritesFlagAndRestarts() {
        // One file in the cache, one under the WebView Code Cache and one under Cookies; only the
        // first two must be deleted.
        val cached = File(entry.cacheDir, "x/y.bin").apply { parentFile!!.mkdirs(); writeText("1") }
        val webCache = File(entry.filesDir.parentFile, "app_webview/Default/Code Cache/z").apply { parentFile!!.mkdirs(); writeText("1") }
        val kept = File(entry.filesDir.parentFile, "app_webview/Default/Cookies/c").apply { parentFile!!.mkdirs(); writeText("1") }
        Harness.SysCall(900).run()
        assertEquals(listOf(false, false, true), listOf(cached.exists(), webCache.exists(), kept.exists()))
        // The cache directory itself stays; only its contents are removed.
        assertTrue(entry.cacheDir.exists())
        // Clearing leaves the diw_wgt_cache_clear flag file in filesDir, starts ParkMainActivity
        // as a new task and finishes the entry.
        assertTrue(File(entry.filesDir, "diw_wgt_cache_clear").exists())
        val restart = started()
        assertEquals(ParkMainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(entry.isFinishing)
    }
}
