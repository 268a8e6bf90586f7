/*
 * Walks the launch chain one activity at a time. Each opened activity is captured, the accept
 * button is tapped if a dialog offers one, and the next started intent is built as the following
 * activity until nothing more is started. screen and draw render the decor view and then every
 * showing dialog into one display-sized bitmap, so dialogs appear dimmed over the page.
 */
package com.velnovo.mobile.park

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start, not a test: runs the app in Robolectric as the launcher does (ParkApp, then
 * ParkMainActivity), follows each activity it starts, prints what opened and writes a PNG of each
 * screen under target/screens. On the privacy screen it taps the accept button, as a user would.
 * Run: mvn -B -q test -Dtest=ParkStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParkStart {
    /**
     * Created when the class is instantiated; mkdirs leaves an existing directory as it is.
     */
    private val dir = File("target/screens").apply { mkdirs() }
    /**
     * Prefixes file names so screenshots sort in the order they were taken: 01, 02 and so on.
     */
    private var shot = 0

    @Test
    fun start() {
        println("app: ${Harness.app.javaClass.name} created, database ${ParkApp.getInstance().db.openHelper.databaseName}")
        var activity: Activity = Robolectric.buildActivity(ParkMainActivity::class.java).setup().get()
        while (true) {
            screen(activity, "opened")
            if (activity is ParkStartActivity) {
                val dialog = ShadowDialog.getLatestDialog()
                // Null when no dialog has been shown or the latest one has no accept button, and
                // in both cases the tap is skipped.
                val accept = dialog?.findViewById<View>(R.id.btn_accept)
                if (accept != null) {
                    println("tapping ${(accept as android.widget.TextView).text}")
                    accept.performClick()
                    Harness.idle()
                }
            }
            val next = shadowOf(activity).nextStartedActivity ?: break
            // The class is loaded by name from the started intent's component and built with that
            // same intent, so its extras reach the next activity as they would in a real launch.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            if (activity is ParkEntryActivity) {
                screen(activity, "opened, launch overlay showing")
                // The entry is captured once before time moves on, then the main looper runs five
                // seconds ahead, so work delayed within that window runs before the loop captures
                // the same activity again.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            }
        }
    }

    private fun screen(activity: Activity, what: String) {
        val metrics = activity.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(activity.window.decorView, canvas, bitmap, fill = true)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            // Each showing dialog first dims everything already drawn with translucent black, so
            // two dialogs dim the page twice.
            canvas.drawColor(0x99000000.toInt())
            draw(it.window!!.decorView, canvas, bitmap, fill = false)
        }
        // %02d gives names such as 01-ParkMainActivity.png; past 99 the number widens to three
        // digits.
        val file = File(dir, "%02d-%s.png".format(++shot, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} $what -> ${file.path}")
    }

    private fun draw(view: View, canvas: Canvas, bitmap: Bitmap, fill: Boolean) {
        // EXACTLY makes the page fill the bitmap, while AT_MOST lets a dialog take only the size
        // it wants, up to the bitmap's size.
        val mode = if (fill) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST
        view.measure(View.MeasureSpec.makeMeasureSpec(bitmap.width, mode), View.MeasureSpec.makeMeasureSpec(bitmap.height, mode))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        if (fill) canvas.drawColor(Color.WHITE)
        // Centres the view: a dialog measured 280 wide on a 320-wide bitmap is drawn from x = (320
        // - 280) / 2 = 20; a filled page gets 0.
        val left = (bitmap.width - view.measuredWidth) / 2f
        val top = (bitmap.height - view.measuredHeight) / 2f
        // save and restore keep the translation from carrying over to the next view drawn on the
        // same canvas.
        canvas.save()
        canvas.translate(left, top)
        view.draw(canvas)
        canvas.restore()
    }
}
