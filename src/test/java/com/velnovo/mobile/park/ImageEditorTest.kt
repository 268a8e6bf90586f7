/*
 * Drives magic 702 through the image editor activity on a generated 800x400 solid blue JPEG. Run
 * launches the entry activity, issues 702 and builds the editor from the intent-for-result that
 * entry started. It finds controls by content description and sends synthetic touch drags to the
 * canvas. finish hands the editor's result back to entry so that 702's complete callback fires.
 * Tests decode the saved JPEG and check its size and pixel colors against tolerances, since JPEG
 * compression shifts colors.
 */
package com.velnovo.mobile.park

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode gives bitmaps real pixel data, which the color assertions need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditorTest {
    /**
     * Opaque color with red 0x20 (32) and blue 0xC0 (192); the tests treat a blue value above 150
     * as untouched background.
     */
    private val blue = 0xFF2040C0.toInt()

    /** An 800x400 blue JPEG in the cache dir. */
    private fun source(): String {
        val file = File(Harness.app.cacheDir, "source.jpg")
        val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(blue) }
        // Quality 95 keeps the background close to the source color.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file.absolutePath
    }

    companion object {
        // decodeStream, as decodeFile fails on this JDK under Robolectric (java.io not opened).
        fun decode(path: String): Bitmap = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
    }

    /** Magic 702 on the launched app, with the editor it starts set up. */
    private class Run(path: String) {
        /**
         * The entry activity must exist before 702 so that it can start the editor for a result.
         */
        val entry = Harness.launchEntry().get()
        val call = Harness.SysCall(702, path).run()
        /**
         * The editor is built from the recorded request, because Robolectric does not start
         * activities.
         */
        val request = shadowOf(entry).nextStartedActivityForResult
        val editor: Activity = Robolectric.buildActivity(ImageEditorActivity::class.java, request.intent).setup().get()
        /**
         * Looked up on every access, by content description.
         */
        val canvas: View get() = find("编辑区域")

        /**
         * Runs after the property initializers, so the editor exists; idling lets its posted work
         * finish.
         */
        init { Harness.idle() }

        fun find(label: String): View =
            ArrayList<View>().also { editor.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first()

        fun tap(vararg labels: String) = labels.forEach { find(it).performClick() }

        /** A straight drag on the canvas, in fractions of its size. */
        fun drag(x0: Float, y0: Float, x1: Float, y1: Float) {
            val w = canvas.width
            val h = canvas.height
            // Sends 11 events: DOWN at i = 0, MOVE for 1 to 9 and UP at 10. On a 1000-pixel-wide
            // canvas, x from 0.1 to 0.9 steps 100, 180 and so on up to 900.
            for (i in 0..10) {
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 10) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                val f = i / 10f
                canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (x0 + (x1 - x0) * f) * w, (y0 + (y1 - y0) * f) * h, 0))
            }
        }

        /** Hands the editor's result back to the entry activity, as the system would. */
        fun finish() = call.also {
            // Robolectric does not route activity results, so the editor's code and intent are
            // handed to entry here.
            shadowOf(entry).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
            Harness.idle()
        }.last

        fun saved(): Bitmap {
            tap("完成")
            // Tapping done sets the result, whose extra carries the saved file path.
            return decode(shadowOf(editor).resultIntent.getStringExtra("image_editor_result_path")!!)
        }
    }

    @Test
    fun magic702RotatesDoodlesAndReturnsNewJpeg() {
        val source = source()
        val run = Run(source)
        run.tap("旋转", "涂鸦")
        run.drag(0.1f, 0.5f, 0.9f, 0.5f)
        run.tap("完成")
        // A horizontal stroke across the canvas middle, after rotation, lands on the middle row of
        // the now 400x800 image. So its center (200, 400) turns red while (200, 50) stays blue.
        val result = run.finish()
        assertTrue(result.msg, result.ok)
        val json = JSONObject(result.data as String)
        val file = File(json.getString("path"))
        assertEquals("image", json.getString("type"))
        assertEquals(file.name, json.getString("fileName"))
        assertEquals(file.length(), json.getLong("size"))
        // The output is a new file in the cache dir; the source is not overwritten.
        assertTrue(file.path != source && file.path.startsWith(Harness.app.cacheDir.path))
        val edited = decode(file.path)
        assertEquals(400, edited.width)
        assertEquals(800, edited.height)
        val center = edited.getPixel(200, 400)
        assertTrue(Color.red(center) > 180 && Color.blue(center) < 120)
        assertTrue(Color.blue(edited.getPixel(200, 50)) > 150)
    }

    @Test
    fun closeCancels() {
        val run = Run(source())
        run.tap("关闭")
        val result = run.finish()
        assertFalse(result.ok)
        assertEquals("cancel", result.msg)
    }

    @Test
    fun emptyOrMissingPathIsInvalid() {
        val entry = Harness.launchEntry().get()
        // An empty path fails at once with invalid_path and starts no activity.
        assertEquals("invalid_path", Harness.SysCall(702, "").run().last.msg)
        assertNull(shadowOf(entry).nextStartedActivity)
        // A path to a missing file still opens the editor, but the result is invalid_path.
        assertEquals("invalid_path", Run(File(Harness.app.cacheDir, "none.jpg").path).finish().msg)
    }

    @Test
    fun cropKeepsDraggedRectAndUndoDropsLastStep() {
        val run = Run(source())
        // The image is fitted into the canvas with one uniform scale. For example, a 1000x800
        // canvas gives min(1.25, 2) = 1.25, so a crop spanning 0.4 × 1000 canvas pixels is 0.4 ×
        // 1000 / 1.25 = 320 image pixels wide.
        val scale = minOf(run.canvas.width / 800f, run.canvas.height / 400f)
        run.tap("裁剪")
        run.drag(0.3f, 0.4f, 0.7f, 0.6f)
        // The second crop tap applies the dragged rectangle. Undo then drops only the later
        // doodle, so the center stays blue.
        run.tap("裁剪", "涂鸦")
        run.drag(0.1f, 0.5f, 0.9f, 0.5f)
        run.tap("撤销")
        val edited = run.saved()
        assertEquals(0.4f * run.canvas.width / scale, edited.width.toFloat(), 2f)
        assertEquals(0.2f * run.canvas.height / scale, edited.height.toFloat(), 2f)
        assertTrue(Color.blue(edited.getPixel(edited.width / 2, edited.height / 2)) > 150)
    }

    @Test
    fun eraserTakesDoodleAway() {
        val run = Run(source())
        run.tap("涂鸦")
        run.drag(0.1f, 0.5f, 0.9f, 0.5f)
        run.tap("橡皮擦")
        // The eraser drag runs wider than the doodle, so it covers the whole stroke.
        run.drag(0.05f, 0.5f, 0.95f, 0.5f)
        // (400, 200) is the center of the unrotated 800x400 image.
        val center = run.saved().getPixel(400, 200)
        assertEquals(Color.red(blue).toFloat(), Color.red(center).toFloat(), 12f)
        assertEquals(Color.blue(blue).toFloat(), Color.blue(center).toFloat(), 12f)
    }
}
