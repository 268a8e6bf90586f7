/*
 * Checks the launch sequence and the cache clearing done at startup. Without stored consent, the
 * main activity routes to the privacy screen, whose dialog buttons accept, or reject twice before
 * closing; once accepted, launch shows the entry page behind a splash and an overlay. Activities
 * are built with Robolectric from the next intent recorded on the previous activity's shadow. The
 * last tests call ParkApp.onCreate directly and check which fixture files it deletes after a
 * stored version change or when a flag file exists.
 */
package com.velnovo.mobile.park

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Launch, privacy consent, caches cleared on upgrade. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = Harness.app

    private fun startPrivacyScreen(): ParkStartActivity {
        val main = Robolectric.buildActivity(ParkMainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        // With consent not yet accepted, the main activity must route to the privacy screen.
        assertEquals(ParkStartActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(ParkStartActivity::class.java, next).setup().get()
    }

    private fun clickInDialog(id: Int) {
        // The !! fails the test if the latest dialog lacks the view.
        ShadowDialog.getLatestDialog().findViewById<View>(id)!!.performClick()
        Harness.idle()
    }

    @Test
    fun acceptedLaunchShowsEntryWithOverlayThenRevealsPage() {
        // The database and its cache DAO are available as soon as the app exists.
        assertNotNull(ParkApp.getInstance().db.cacheStringDao())
        val entry = Harness.launchEntry().get()
        // The overlay is added to the decor frame, two levels above the content view, as its last
        // child.
        val decorFrame = entry.findViewById<View>(android.R.id.content)!!.parent.parent as FrameLayout
        val overlay = (0 until decorFrame.childCount).map { decorFrame.getChildAt(it) }.last()
        assertTrue(overlay is ImageView)
        val content = entry.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        val page = content.getChildAt(0)
        // The page starts hidden, with the splash view as the second child of the content frame.
        assertEquals(View.GONE, page.visibility)
        assertTrue(content.getChildAt(1) is ParkSplashView)

        // After 1000 ms the page shows and the splash is removed, but the overlay is still
        // attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(View.VISIBLE, page.visibility)
        assertEquals(1, content.childCount)
        assertNotNull(overlay.parent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        // The overlay is removed only after a further 3000 ms, well after the splash.
        assertNull(overlay.parent)
    }

    @Test
    fun acceptStoresVersionAndOpensEntry() {
        assertFalse(PrivacyHelper.privacyAgreementAccepted(app))
        val start = startPrivacyScreen()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Accept stores consent, starts the entry activity and finishes the start screen.
        clickInDialog(R.id.btn_accept)
        assertTrue(PrivacyHelper.privacyAgreementAccepted(app))
        assertEquals(ParkEntryActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
        assertTrue(start.isFinishing)
    }

    @Test
    fun rejectAsksAgainThenCloses() {
        val start = startPrivacyScreen()
        clickInDialog(R.id.btn_reject)
        assertFalse(start.isFinishing)
        // The first reject keeps the screen and shows a second dialog tagged "privacy2". The
        // second reject closes the screen without storing consent.
        assertNotNull(start.supportFragmentManager.findFragmentByTag("privacy2"))
        clickInDialog(R.id.btn_reject)
        assertTrue(start.isFinishing)
        assertFalse(PrivacyHelper.privacyAgreementAccepted(app))
    }

    @Test
    fun linkOpensViewerWithItsNameAndUrl() {
        val urls = mutableListOf<Pair<String, String?>>()
        // Each name in 《》 becomes a clickable span. A bracketed URL right after a name attaches to
        // it, and a name without one gets null.
        val text = PrivacyHelper.parsePrivacy(app, "读《用户协议》[https://a.example/t]与《说明》") { name, url -> urls.add(name to url) }
        val spans = (text as android.text.Spanned).getSpans(0, text.length, android.text.style.ClickableSpan::class.java)
        spans.forEach { it.onClick(View(app)) }
        assertEquals(listOf("用户协议" to "https://a.example/t", "说明" to null), urls)

        val start = startPrivacyScreen()
        start.onClickPrivacy1Link("用户协议", "https://a.example/t")
        // A link with no URL starts nothing, so exactly one viewer start is recorded.
        start.onClickPrivacy1Link("说明", null)
        val viewer = shadowOf(start).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals("https://a.example/t", viewer.getStringExtra(ViewerActivity.KEY_URL))
        assertEquals("用户协议", viewer.getStringExtra(ViewerActivity.KEY_TITLE))
        assertNull(shadowOf(start).nextStartedActivity)
    }

    private fun cacheFixture(): List<File> {
        // The fixture covers the cache dir, the WebView GPU and Service Worker caches, and the
        // released app under both the data and files dirs. Local Storage must survive every clear.
        val data = app.filesDir.parentFile!!
        return listOf(
            File(app.cacheDir, "page/a.bin"),
            File(data, "app_webview/Default/GPUCache/x"),
            File(data, "app_webview/Default/Service Worker/y"),
            File(data, "apps/__UNI__PARK001/www/index.html"),
            File(app.filesDir, "apps/__UNI__PARK001/www/index.html"),
            File(data, "app_webview/Default/Local Storage/keep"),
        ).onEach { it.parentFile!!.mkdirs(); it.writeText("x") }
    }

    @Test
    fun upgradeClearsCachesAndReleasedAppButKeepsOtherData() {
        val files = cacheFixture()
        val prefs = app.getSharedPreferences("_app_upgrade", Context.MODE_PRIVATE)
        // A stored value of 1 differs from the current one, so onCreate takes the upgrade path.
        prefs.edit().putInt("vc", 1).commit()
        (app as ParkApp).onCreate()
        // An upgrade deletes the first five files and keeps Local Storage.
        assertEquals(listOf(false, false, false, false, false, true), files.map { it.exists() })
        // Reading with getLong succeeds only because onCreate replaced the stored int with a long.
        assertEquals(2025104239L, prefs.getLong("vc", 0))

        // Same version, no flag: nothing is touched.
        val again = cacheFixture()
        (app as ParkApp).onCreate()
        // Now that the stored value matches, a second onCreate deletes nothing.
        assertTrue(again.all { it.exists() })
    }

    @Test
    fun wgtFlagClearsCachesOnceButKeepsReleasedApp() {
        (app as ParkApp).onCreate()
        val files = cacheFixture()
        val flag = File(app.filesDir, "diw_wgt_cache_clear").apply { createNewFile() }
        (app as ParkApp).onCreate()
        // The flag clears only the three cache files and keeps both released-app copies. The flag
        // is deleted, so the clear happens once.
        assertEquals(listOf(false, false, false, true, true, true), files.map { it.exists() })
        assertFalse(flag.exists())
    }
}
