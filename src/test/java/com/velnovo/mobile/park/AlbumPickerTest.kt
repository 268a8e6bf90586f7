package com.velnovo.mobile.park

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumPickerTest {
    class Media(val id: Long, val video: Boolean, val date: Long, val bucket: String, val file: File)

    /**
     * Stands in for the MediaStore's Files query. The files themselves are served as registered
     * streams: closing a provider's ParcelFileDescriptor fails under Robolectric on Java 17.
     */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                media.forEach { m ->
                    addRow(projection!!.map {
                        when (it) {
                            "_id" -> m.id
                            "mime_type" -> if (m.video) "video/mp4" else "image/jpeg"
                            "media_type" -> if (m.video) 3 else 1
                            "duration" -> if (m.video) 1500L else 0L
                            "_size" -> m.file.length()
                            "date_added" -> m.date
                            "bucket_id" -> m.bucket.hashCode().toString()
                            "bucket_display_name" -> m.bucket
                            else -> null
                        }
                    })
                }
            }
        override fun getType(uri: Uri) = if (uri.pathSegments.contains("video")) "video/mp4" else "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        val media = mutableListOf<Media>()
    }

    private val app get() = Harness.app

    private fun image(name: String, w: Int, h: Int, format: Bitmap.CompressFormat, quality: Int): File {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawPaint(Paint().apply {
            shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), Color.RED, Color.BLUE, Shader.TileMode.MIRROR)
        })
        return File(app.filesDir, name).apply { outputStream().use { bitmap.compress(format, quality, it) } }
    }

    @Before
    fun setUp() {
        media.clear()
        media += Media(1, false, 300, "Camera", image("a.jpg", 64, 48, Bitmap.CompressFormat.JPEG, 90))
        media += Media(2, true, 200, "Camera", File(app.filesDir, "b.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) })
        media += Media(3, false, 100, "Shots", image("c.jpg", 48, 64, Bitmap.CompressFormat.JPEG, 90))
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        media.forEach { m ->
            val collection = if (m.video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            shadowOf(app.contentResolver).registerInputStreamSupplier(ContentUris.withAppendedId(collection, m.id)) { m.file.inputStream() }
        }
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        )
    }

    /** Runs the main looper until [done], while the picker's coroutines work on other threads. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /** Magic 701 from the launched app; returns the call, the entry activity and the picker it started. */
    private fun openPicker(vararg options: Pair<String, Any?>): Triple<Harness.SysCall, ParkEntryActivity, NativeAlbumPickerActivity> {
        val entry = Harness.launchEntry().get()
        val call = Harness.SysCall(701, Harness.options(*options)).run()
        val intent = shadowOf(entry).peekNextStartedActivityForResult().intent
        val picker = Robolectric.buildActivity(NativeAlbumPickerActivity::class.java, intent).setup().get()
        return Triple(call, entry, picker)
    }

    private fun finishInto(entry: ParkEntryActivity, picker: NativeAlbumPickerActivity) {
        val started = shadowOf(entry).nextStartedActivityForResult.intent
        shadowOf(entry).receiveResult(started, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        Harness.idle()
    }

    @Test
    fun picksTwoInSelectionOrderWithPreviewAndFolders() {
        val (call, entry, picker) = openPicker("maxCount" to 2, "enableOriginal" to true)
        waitFor { picker.gridAdapter.itemCount == 3 }
        val decor = picker.window.decorView
        val grid = decor.all<RecyclerView>().single()
        fun cell(i: Int) = grid.findViewHolderForAdapterPosition(i) as AlbumGridAdapter.GridViewHolder
        val (a, _, c) = picker.displayItems

        // Video b first, then image a: the result must follow this order, not the grid's.
        cell(1).badgeHit.performClick()
        cell(0).badgeHit.performClick()
        cell(2).badgeHit.performClick()
        assertEquals("最多选择 2 个", ShadowToast.getTextOfLatestToast())

        // Preview from c, page to a, toggle a off and on again (it stays second).
        cell(2).thumb.performClick()
        val preview = decor.all<MediaPreviewView>().single()
        assertEquals(c, preview.currentItem())
        preview.all<ViewPager>().single().currentItem = 0
        assertEquals(a, preview.currentItem())
        val badge = preview.all<SelectionBadgeView>().first()
        (badge.parent as View).performClick()
        assertEquals(0, badge.order)
        (badge.parent as View).performClick()
        assertEquals(2, badge.order)
        // 原图 toggled in the preview shows in the picker's bottom bar once the preview closes.
        val (barOriginal, previewOriginal) = decor.all<TextView>().filter { it.text == "原图" }.map { it.parent as ViewGroup }
        previewOriginal.performClick()
        picker.onBackPressedDispatcher.onBackPressed()
        assertFalse(preview.isPreviewShowing())
        assertEquals(1, (barOriginal.getChildAt(0) as SelectionBadgeView).order)
        assertFalse(picker.isFinishing)

        // The folder popup's third row is the "Shots" bucket: only c is left in the grid.
        (decor.all<TextView>().first { it.text == "最近项目" }.parent as View).performClick()
        Harness.idle()
        val rows = WindowManagerGlobal.getInstance().windowViews.last().all<RecyclerView>().single()
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitFor { picker.gridAdapter.itemCount == 1 }
        assertEquals(listOf(c), picker.displayItems)

        decor.all<TextView>().first { it.isShown && it.text == "完成(2)" }.performClick()
        waitFor { picker.isFinishing }
        finishInto(entry, picker)
        assertTrue(call.last.msg, call.last.ok)
        val result = JSONArray(call.last.data as String)
        assertEquals(2, result.length())
        val outDir = File(app.cacheDir, "native_album_picker")
        assertEquals(listOf("video", "image"), (0..1).map { result.getJSONObject(it).getString("type") })
        assertEquals(1500L, result.getJSONObject(0).getLong("duration"))
        assertArrayEquals(media[1].file.readBytes(), File(result.getJSONObject(0).getString("path")).readBytes())
        for (i in 0..1) {
            val file = File(result.getJSONObject(i).getString("path"))
            assertEquals(outDir, file.parentFile)
            assertEquals(file.length(), result.getJSONObject(i).getLong("size"))
            assertEquals(file.name, result.getJSONObject(i).getString("fileName"))
        }
    }

    @Test
    fun backWithNothingChosenCancels() {
        val (call, entry, picker) = openPicker()
        waitFor { picker.gridAdapter.itemCount == 3 }
        picker.onBackPressedDispatcher.onBackPressed()
        assertTrue(picker.isFinishing)
        finishInto(entry, picker)
        assertFalse(call.last.ok)
        assertEquals("cancel", call.last.msg)
    }

    @Test
    fun imageIsReencodedUnlessSentAsOriginal() {
        val processor = MediaProcessor(app, File(app.cacheDir, "out"))
        val big = image("big.png", 3000, 1500, Bitmap.CompressFormat.PNG, 100)
        val reencoded = File(processor.processImage(big.path, null).getString("path"))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        reencoded.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        assertEquals("image/jpeg", bounds.outMimeType)
        assertEquals(2048 to 1024, bounds.outWidth to bounds.outHeight)

        val original = processor.processImage(big.path, null, true)
        assertTrue(original.getString("fileName").endsWith(".png"))
        assertArrayEquals(big.readBytes(), File(original.getString("path")).readBytes())

        // A small JPEG that re-encoding would only make larger is kept as it was.
        val small = image("small.jpg", 200, 200, Bitmap.CompressFormat.JPEG, 20)
        assertArrayEquals(small.readBytes(), File(processor.processImage(small.path, null).getString("path")).readBytes())
    }

    @Test
    fun cleanupDeletesDayOldOutputsAtMostOnceADay() {
        val dir = File(app.cacheDir, "out").apply { mkdirs() }
        val dayAgo = System.currentTimeMillis() - 25 * 3600_000L
        val old = File(dir, "old.jpg").apply { writeText("x"); setLastModified(dayAgo) }
        val fresh = File(dir, "fresh.jpg").apply { writeText("x") }
        MediaProcessor.cleanupOldCacheFiles(app, dir, "k")
        assertFalse(old.exists())
        assertTrue(fresh.exists())
        old.apply { writeText("x"); setLastModified(dayAgo) }
        MediaProcessor.cleanupOldCacheFiles(app, dir, "k")
        assertTrue(old.exists())
    }
}
