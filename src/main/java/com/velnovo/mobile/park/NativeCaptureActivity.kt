package com.velnovo.mobile.park

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Takes one photo or video with the system camera and returns it, copied by MediaProcessor, as a
 * JSON object in EXTRA_RESULT_JSON. A cancel returns RESULT_CANCELED with no extra; an error
 * returns RESULT_CANCELED with the error code as the extra's text.
 */
class NativeCaptureActivity : AppCompatActivity(), ChooserFragment.Listener {

    private var maxDurationSeconds = 60
    private var enableEdit = false
    // Set when the camera is launched: TYPE_PHOTO or TYPE_VIDEO, and the file it writes to.
    private var captureType = ""
    private var outputFile: File? = null
    private lateinit var progress: ProgressBar
    private val outputDir: File by lazy {
        File(cacheDir, "native_capture").apply { mkdirs() }
    }

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            chooseType()
        } else {
            finishWithError(NativeMediaBridge.ERROR_CAMERA_PERMISSION_DENIED)
        }
    }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val file = outputFile
        if (result.resultCode != Activity.RESULT_OK || file == null) {
            finishCancelled()
        } else if (captureType == TYPE_PHOTO && enableEdit) {
            editorLauncher.launch(
                Intent(this, ImageEditorActivity::class.java)
                    .putExtra("image_editor_source", file.absolutePath)
            )
        } else {
            process(file.absolutePath)
        }
    }

    // 编辑器返回：成功则处理编辑后的图片；编辑器报错原样返回；取消编辑即取消拍摄。
    private val editorLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val error = result.data?.getStringExtra("image_editor_result_error")
        val path = result.data?.getStringExtra("image_editor_result_path")
        if (!error.isNullOrEmpty()) {
            finishWithError(error)
        } else if (result.resultCode == Activity.RESULT_OK && !path.isNullOrEmpty()) {
            process(path)
        } else {
            finishCancelled()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progress = ProgressBar(this).apply { visibility = View.GONE }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            addView(progress, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
        })
        maxDurationSeconds = intent.getIntExtra(EXTRA_MAX_DURATION, 60)
        enableEdit = intent.getBooleanExtra(EXTRA_ENABLE_EDIT, false)

        // Recreated while the chooser, camera or editor was open: its answer still arrives here,
        // so only the capture state comes back and nothing is started again.
        if (savedInstanceState != null) {
            captureType = savedInstanceState.getString(STATE_TYPE, "")
            outputFile = savedInstanceState.getString(STATE_OUTPUT)?.let { File(it) }
            return
        }
        // Apps that declare CAMERA may only hand off to the camera once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            chooseType()
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_TYPE, captureType)
        outState.putString(STATE_OUTPUT, outputFile?.absolutePath)
    }

    private fun chooseType() {
        when (intent.getStringExtra(EXTRA_MODE)) {
            TYPE_PHOTO -> launchCamera(TYPE_PHOTO)
            TYPE_VIDEO -> launchCamera(TYPE_VIDEO)
            else -> ChooserFragment.newInstance(
                "请选择",
                arrayOf<CharSequence>(TYPE_PHOTO, TYPE_VIDEO),
                arrayOf<CharSequence>("拍照", "录像")
            ).show(supportFragmentManager, "CAPTURE_CHOOSER")
        }
    }

    override fun onSelect(fragment: ChooserFragment, key: CharSequence, item: CharSequence) {
        launchCamera(key.toString())
    }

    override fun onCancel(fragment: ChooserFragment) {
        finishCancelled()
    }

    private fun launchCamera(type: String) {
        val isVideo = type == TYPE_VIDEO
        val intent = Intent(if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) == null) {
            finishWithError(NativeMediaBridge.ERROR_CAMERA_UNAVAILABLE)
            return
        }
        // The camera app writes into this content URI; the file need not exist yet.
        val file = File(outputDir, "capture_${System.currentTimeMillis()}.${if (isVideo) "mp4" else "jpg"}")
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
        if (isVideo) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDurationSeconds)
        }
        captureType = type
        outputFile = file
        cameraLauncher.launch(intent)
    }

    private fun process(path: String) {
        progress.visibility = View.VISIBLE
        val isVideo = captureType == TYPE_VIDEO
        val cameraFile = outputFile
        lifecycleScope.launch {
            val json = withContext(Dispatchers.IO) {
                MediaProcessor.cleanupOldCacheFiles(this@NativeCaptureActivity, outputDir, PREF_LAST_CLEANUP)
                try {
                    val processor = MediaProcessor(this@NativeCaptureActivity, outputDir)
                    if (isVideo) {
                        processor.processVideo(path, null, videoDurationMs(path), "video/mp4")
                    } else {
                        processor.processImage(path, null)
                    }
                } catch (e: Exception) {
                    null
                } finally {
                    // The processor wrote its own copy, so the camera's file is no longer needed.
                    cameraFile?.delete()
                }
            }
            if (json == null) {
                finishWithError(NativeMediaBridge.ERROR_PROCESS_FAILED)
            } else {
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_JSON, json.toString()))
                finish()
            }
        }
    }

    // 0 when the file carries no readable duration.
    private fun videoDurationMs(path: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: RuntimeException) {
            0L
        } finally {
            retriever.release()
        }
    }

    private fun finishCancelled() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun finishWithError(message: String) {
        // Errors reuse the result extra with RESULT_CANCELED, as the album picker does.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_RESULT_JSON, message))
        finish()
    }

    companion object {
        private const val EXTRA_MAX_DURATION = "native_capture_max_duration_seconds"
        private const val EXTRA_MODE = "native_capture_mode"
        private const val EXTRA_ENABLE_EDIT = "native_capture_enable_edit"
        private const val EXTRA_RESULT_JSON = "native_capture_result_json"
        private const val TYPE_PHOTO = "photo"
        private const val TYPE_VIDEO = "video"
        private const val STATE_TYPE = "capture_type"
        private const val STATE_OUTPUT = "capture_output"
        private const val PREF_LAST_CLEANUP = "native_capture_last_cleanup"
    }
}
