package com.velnovo.mobile.park

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger

/**
 * Copies chosen or captured media into outputDir and describes each copy as JSON
 * (type, path, fileName, size; a video adds duration). Runs on a background thread.
 */
class MediaProcessor(private val context: Context, private val outputDir: File) {

    /**
     * source is a file path or a content URI string; uri, when given, is read instead. An image
     * not sent as original is re-encoded as a JPEG at most MAX_IMAGE_SIDE on its long side, with
     * its EXIF rotation applied; the original bytes are kept when they are already the smaller
     * JPEG.
     */
    @Throws(IOException::class)
    fun processImage(source: String, uri: Uri?, useOriginal: Boolean = false): JSONObject {
        val mimeType = resolveMimeType(source, uri, "image/jpeg")
        if (useOriginal) {
            val file = copyToOutput(source, uri, "img", extensionOf(mimeType, "jpg"))
            return describe("image", file)
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(source, uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not an image: $source")
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) sample *= 2
        val decoded = open(source, uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("cannot decode: $source")
        val rotated = applyExifRotation(context, source, uri, decoded)
        val scaled = scaleDown(rotated)
        val file = newOutputFile("img", "jpg")
        FileOutputStream(file).use { out ->
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) throw IOException("encode failed")
        }
        // A small JPEG that needed no change is worth more as it was than re-encoded.
        if (mimeType == "image/jpeg" && sample == 1 && scaled === decoded) {
            val originalSize = sizeOf(source, uri)
            if (originalSize in 1 until file.length()) {
                file.delete()
                return describe("image", copyToOutput(source, uri, "img", "jpg"))
            }
        }
        return describe("image", file)
    }

    @Throws(IOException::class)
    fun processVideo(source: String, uri: Uri?, durationMs: Long, mimeType: String): JSONObject {
        val file = copyToOutput(source, uri, "video", extensionOf(mimeType, "mp4"))
        return describe("video", file).put("duration", durationMs)
    }

    private fun describe(type: String, file: File): JSONObject = JSONObject()
        .put("type", type)
        .put("path", file.absolutePath)
        .put("fileName", file.name)
        .put("size", file.length())

    private fun open(source: String, uri: Uri?): InputStream = openSource(context, source, uri)

    private fun sizeOf(source: String, uri: Uri?): Long = open(source, uri).use { input ->
        var total = 0L
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
        }
        total
    }

    private fun copyToOutput(source: String, uri: Uri?, prefix: String, extension: String): File {
        val file = newOutputFile(prefix, extension)
        open(source, uri).use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        if (file.length() <= 0L) {
            file.delete()
            throw IOException("empty media: $source")
        }
        return file
    }

    private fun newOutputFile(prefix: String, extension: String): File {
        outputDir.mkdirs()
        return File(outputDir, "${prefix}_${System.currentTimeMillis()}_${sequence.incrementAndGet()}.$extension")
    }

    private fun resolveMimeType(source: String, uri: Uri?, fallback: String): String {
        val fromResolver = uri?.let { context.contentResolver.getType(it) }
        if (!fromResolver.isNullOrEmpty()) return fromResolver
        return when (source.substringAfterLast('.', "").lowercase()) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "heic" -> "image/heic"
            else -> fallback
        }
    }

    private fun extensionOf(mimeType: String, fallback: String): String =
        mimeType.substringAfter('/', "").substringBefore(';').let {
            when (it) {
                "jpeg" -> "jpg"
                "quicktime" -> "mov"
                "" -> fallback
                else -> it
            }
        }

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val longSide = maxOf(bitmap.width, bitmap.height)
        if (longSide <= MAX_IMAGE_SIDE) return bitmap
        val ratio = MAX_IMAGE_SIDE.toFloat() / longSide
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt().coerceAtLeast(1),
            (bitmap.height * ratio).toInt().coerceAtLeast(1),
            true
        )
    }

    companion object {
        private const val MAX_IMAGE_SIDE = 2048
        private const val JPEG_QUALITY = 85
        private const val CLEANUP_INTERVAL_MS = 24L * 60 * 60 * 1000
        private val sequence = AtomicInteger()

        /** source is a file path or a content/file URI string; uri, when given, is read instead. */
        @Throws(IOException::class)
        fun openSource(context: Context, source: String, uri: Uri? = null): InputStream {
            val target = uri ?: if (source.startsWith("content://") || source.startsWith("file://")) Uri.parse(source) else null
            return if (target != null) {
                context.contentResolver.openInputStream(target) ?: throw IOException("cannot open $target")
            } else {
                File(source).inputStream()
            }
        }

        /** bitmap turned by the source's EXIF rotation; as it is when there is none or it can't be read. */
        fun applyExifRotation(context: Context, source: String, uri: Uri?, bitmap: Bitmap): Bitmap {
            val degrees = try {
                openSource(context, source, uri).use { ExifInterface(it).rotationDegrees }
            } catch (e: Exception) {
                0
            }
            if (degrees == 0) return bitmap
            val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        /**
         * Deletes files in dir older than a day, at most once a day; the time of the last run is
         * kept in the app's preferences under prefKey.
         */
        fun cleanupOldCacheFiles(context: Context, dir: File, prefKey: String) {
            val prefs = context.getSharedPreferences("media_processor", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            if (now - prefs.getLong(prefKey, 0L) < CLEANUP_INTERVAL_MS) return
            dir.listFiles()?.forEach { file ->
                if (file.isFile && now - file.lastModified() > CLEANUP_INTERVAL_MS) file.delete()
            }
            prefs.edit().putLong(prefKey, now).apply()
        }
    }
}
