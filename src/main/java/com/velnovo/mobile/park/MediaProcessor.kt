package com.velnovo.mobile.park

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.File

// SKELETON: to be written (issue 5)
class MediaProcessor(private val context: Context, private val outputDir: File) {
    fun processImage(source: String, uri: Uri?, useOriginal: Boolean = false): JSONObject? {
        TODO()
    }

    fun processVideo(source: String, uri: Uri?, durationMs: Long, mimeType: String): JSONObject? {
        TODO()
    }

    companion object {
        fun cleanupOldCacheFiles(context: Context, dir: File, prefKey: String) {
        }
    }
}
