/*
 * Drives the capture flow end to end in Robolectric: magic 700, sent from a launched entry
 * activity, starts NativeCaptureActivity, which in turn starts a camera or editor intent. The
 * tests answer those intents by hand and then hand the capture's own result back to the entry,
 * where call.last ends up holding the outcome. open, started, answer and handBack have to run in
 * that order, because each one reads the lateinit fields the previous step filled. Camera output
 * is faked by writing files where EXTRA_OUTPUT points, and each test then checks ok, msg or the
 * path and type in the JSON data.
 */
package com.velnovo.mobile.park

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeCaptureTest {
    private lateinit var entry: ParkEntryActivity
    private lateinit var captureIntent: Intent
    /**
     * Kept after run returns because the call's answers can arrive later, once the capture has
     * finished and its result has reached the entry.
     */
    private lateinit var call: Harness.SysCall
    private lateinit var capture: NativeCaptureActivity

    /** Magic 700 on the launched app, and the capture activity it starts. */
    private fun open(vararg options: Pair<String, Any?>, granted: Boolean = true, camera: Boolean = true) {
        // The grant is made before launch so that CAMERA is already held when the capture starts;
        // refusedPermission passes granted = false so that the capture has to ask instead.
        if (granted) shadowOf(Harness.app).grantPermissions(Manifest.permission.CAMERA)
        if (camera) {
            // Registers a resolvable activity for both capture actions so the package manager
            // finds a camera app; with camera = false nothing resolves, and noCameraApp then
            // expects camera_unavailable.
            for (action in listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE)) {
                shadowOf(Harness.app.packageManager).addResolveInfoForIntent(Intent(action), ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Camera" }
                })
            }
        }
        entry = Harness.launchEntry().get()
        call = Harness.SysCall(700, Harness.options(*options)).run()
        // The entry starts the capture for result, so its intent comes from the entry's
        // started-for-result queue; building that intent with setup runs the capture's lifecycle
        // through to resumed.
        captureIntent = shadowOf(entry).nextStartedActivityForResult.intent
        capture = Robolectric.buildActivity(NativeCaptureActivity::class.java, captureIntent).setup().get()
    }

    /** Answers the started camera (or editor), then hands the capture's result back. */
    private fun answer(started: Intent, resultCode: Int, data: Intent? = null) {
        shadowOf(capture).receiveResult(started, resultCode, data)
        handBack()
    }

    /** Waits for the capture to finish and gives its result to the entry activity. */
    private fun handBack() {
        // Polls for up to ten seconds, sleeping 10 ms between idles, so a finish that only happens
        // after other work completes is still seen; if the capture never finishes, whatever result
        // it holds is handed over anyway.
        val end = System.currentTimeMillis() + 10_000
        while (!capture.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            Harness.idle()
        }
        val shadow = shadowOf(capture)
        // Delivers the capture's recorded result code and intent to the entry as the answer to the
        // intent that started the capture; the entry's handling of that result is what fills
        // call.last.
        shadowOf(entry).receiveResult(captureIntent, shadow.resultCode, shadow.resultIntent)
        Harness.idle()
    }

    /**
     * Each call takes the next started-for-result intent from the capture's shadow, so two calls
     * return two different launches, as editedPhotoIsProcessed does for the camera and then the
     * editor.
     */
    private fun started(): Intent = shadowOf(capture).nextStartedActivityForResult.intent

    /**
     * What the camera app writes at EXTRA_OUTPUT. Written to the file behind the cache-path URI:
     * opening the provider's URI here needs --add-opens java.base/java.io, which the build lacks.
     */
    private fun output(camera: Intent) =
        File(Harness.app.cacheDir, camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!.removePrefix("/cache/"))

    /**
     * Writes a real 8 by 6 JPEG so image processing has decodable content; when nothing is written
     * at all, as in emptyCaptureFailsProcessing, processing fails instead.
     */
    private fun writeJpeg(file: File) = file.outputStream().use {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /**
     * Asserts success, showing msg if it fails, then parses data as a JSON string and reads path;
     * it throws if data is not a String or has no path.
     */
    private fun resultFile(): File {
        assertTrue(call.last.msg, call.last.ok)
        return File(JSONObject(call.last.data as String).getString("path"))
    }

    @Test
    fun photoFromMagic700() {
        // With captureMode photo the capture goes straight to ACTION_IMAGE_CAPTURE, with no
        // chooser dialog in between.
        open("captureMode" to "photo")
        val camera = started()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        writeJpeg(output(camera))
        answer(camera, Activity.RESULT_OK)
        assertTrue(resultFile().length() > 0)
    }

    @Test
    fun videoGetsDurationLimitAndIsCopied() {
        // maxDuration 15 must arrive as EXTRA_DURATION_LIMIT. The 64 zero bytes written are not a
        // valid video, yet the result is exactly 64 bytes long, so video output is copied without
        // being processed.
        open("captureMode" to "video", "maxDuration" to 15)
        val camera = started()
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
        assertEquals(15, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        output(camera).writeBytes(ByteArray(64))
        answer(camera, Activity.RESULT_OK)
        assertEquals(64L, resultFile().length())
        assertEquals("video", JSONObject(call.last.data as String).getString("type"))
    }

    @Test
    fun allLetsTheUserPickVideo() {
        // With no options the capture shows the CAPTURE_CHOOSER dialog; clicking position 1 picks
        // video, so the second list item must remain the video entry.
        open()
        val chooser = capture.supportFragmentManager.findFragmentByTag("CAPTURE_CHOOSER") as DialogFragment
        (chooser.dialog as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        Harness.idle()
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started().action)
    }

    @Test
    fun editedPhotoIsProcessed() {
        open("captureMode" to "photo", "enableEdit" to true)
        val camera = started()
        writeJpeg(output(camera))
        // Fed straight to the capture without handBack, because with enableEdit the capture goes
        // on to start the editor instead of finishing.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null)
        val editor = started()
        assertEquals(ImageEditorActivity::class.java.name, editor.component!!.className)
        val edited = File(Harness.app.cacheDir, "edited.jpg")
        writeJpeg(edited)
        // The editor receives the captured photo's path in image_editor_source and answers with
        // image_editor_result_path; only after that answer does the capture finish with a file.
        assertTrue(File(editor.getStringExtra("image_editor_source")!!).exists())
        answer(editor, Activity.RESULT_OK, Intent().putExtra("image_editor_result_path", edited.path))
        assertTrue(resultFile().exists())
    }

    @Test
    fun cancelledCamera() {
        open("captureMode" to "photo")
        // A cancelled camera leaves the capture with no result intent, and the call's msg becomes
        // cancel.
        answer(started(), Activity.RESULT_CANCELED)
        assertEquals(null, shadowOf(capture).resultIntent)
        assertEquals("cancel", call.last.msg)
    }

    @Test
    fun emptyCaptureFailsProcessing() {
        open("captureMode" to "photo")
        // RESULT_OK with nothing at the output path must end in ERROR_PROCESS_FAILED rather than
        // in an empty success.
        answer(started(), Activity.RESULT_OK)
        assertEquals(NativeMediaBridge.ERROR_PROCESS_FAILED, call.last.msg)
    }

    @Test
    fun refusedPermission() {
        open("captureMode" to "photo", granted = false)
        // Without CAMERA the capture asks for it when it starts; the denial is fed back under the
        // same request code, and handBack then delivers camera_permission_denied.
        val request = shadowOf(capture).lastRequestedPermission
        capture.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        handBack()
        assertEquals("camera_permission_denied", call.last.msg)
    }

    @Test
    fun noCameraApp() {
        open("captureMode" to "photo", camera = false)
        handBack()
        assertEquals("camera_unavailable", call.last.msg)
    }
}
