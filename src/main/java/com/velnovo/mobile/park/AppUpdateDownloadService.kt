/*
 * Downloads one update package over HTTP into the app's external Downloads directory, or the
 * internal files directory, while running as a foreground service with a progress notification
 * that has a Cancel action. onStartCommand checks the intent extras, enters the foreground, resets
 * the shared state to pending and launches performDownload on an IO coroutine. performDownload
 * resumes a partial file with a Range request and finishes early when the local file already
 * covers the server length. It then streams the body and records status, progress and path in
 * companion atomics. Code in the same process polls those atomics through queryStateJson and
 * isBusy, and can raise the cancel flag with requestCancel.
 */
package com.velnovo.mobile.park

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Foreground service that downloads app update packages.
 *
 * The current state is exposed through queryStateJson() as JSON with
 * downloadId, status, progress, filePath and reason.
 * Status values: idle, pending, running, completed, failed, cancelled.
 */
class AppUpdateDownloadService : Service() {

    /**
     * State is held process-wide here rather than in the service instance, so it survives each
     * service start and can be read without binding. Each field is atomic because the IO coroutine
     * writes it while other threads read it.
     */
    companion object {
        const val EXTRA_URL = "download_url"
        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_TITLE = "download_title"
        /**
         * Intents with this action only cancel: they skip URL validation and never start a
         * download.
         */
        const val ACTION_CANCEL = "com.velnovo.mobile.park.action.CANCEL_DOWNLOAD"

        private const val CHANNEL_ID = "app_update_download"
        private const val NOTIFICATION_ID = 9527

        // Shared download state
        private val sStatus = AtomicReference("idle")
        /**
         * Last progress written through updateStatus, raised to at least sMaxProgress on each
         * write.
         */
        private val sProgress = AtomicInteger(0)
        /**
         * Highest percentage reached in the current run; queryStateJson reports this value as
         * "progress", and the read loop refreshes the notification only when it grows.
         */
        private val sMaxProgress = AtomicInteger(0)
        private val sFilePath = AtomicReference("")
        private val sReason = AtomicReference("")
        /**
         * Checked between reads in performDownload and in its catch block, to choose cancelled
         * over failed.
         */
        private val sIsCancelled = AtomicBoolean(false)
        /**
         * Byte counts for the current run; the total stays 0 when neither Content-Length nor
         * Content-Range gives a size.
         */
        private val sTotalBytes = AtomicLong(0)
        private val sDownloadedBytes = AtomicLong(0)

        /**
         * Starts a fresh pending run. onStartCommand calls it only after startForeground succeeds,
         * so a failure before that keeps the failed status it has just written.
         */
        fun resetState() {
            sStatus.set("pending")
            sProgress.set(0)
            sMaxProgress.set(0)
            sFilePath.set("")
            sReason.set("")
            sIsCancelled.set(false)
            sTotalBytes.set(0)
            sDownloadedBytes.set(0)
        }

        /**
         * Returns a JSON string describing the current download state:
         * { downloadId, status, progress, filePath, reason }
         */
        fun queryStateJson(): String {
            // downloadId is always 1 because only one download is tracked at a time.
            return JSONObject().apply {
                put("downloadId", 1)
                put("status", sStatus.get())
                put("progress", sMaxProgress.get())
                put("filePath", sFilePath.get())
                put("reason", sReason.get())
            }.toString()
        }

        /**
         * Only raises the flag and does not cancel the job; the running loop sees it after its
         * next read returns.
         */
        fun requestCancel() {
            sIsCancelled.set(true)
        }

        /**
         * pending covers the gap between resetState and the first running update, so the service
         * counts as busy from the moment a start is accepted.
         */
        fun isBusy(): Boolean {
            val status = sStatus.get()
            return status == "pending" || status == "running"
        }
    }

    /**
     * Uses the IO dispatcher because HttpURLConnection and file writes block; onDestroy cancels
     * this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)
    /**
     * Holds the last launched download so cancelDownload and onDestroy can cancel it.
     */
    @Volatile
    private var downloadJob: Job? = null

    /**
     * Started-only service; returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the download if the
     * process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CANCEL -> {
                cancelDownload()
                return START_NOT_STICKY
            }
        }
        val url = intent?.getStringExtra(EXTRA_URL) ?: ""
        val fileName = intent?.getStringExtra(EXTRA_FILE_NAME) ?: ""
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "App Update"

        // A missing URL or file name fails at once and stops the service before any foreground
        // notification is shown.
        if (url.isEmpty() || fileName.isEmpty()) {
            updateStatus("failed", 0, "", "Invalid parameters")
            stopForegroundCompat()
            stopSelf()
            return START_NOT_STICKY
        }

        // The channel must exist before startForeground, because the notification refers to
        // CHANNEL_ID. If entering the foreground throws, the status becomes failed and nothing is
        // downloaded.
        try {
            createNotificationChannel()
            startForeground(NOTIFICATION_ID, buildNotification(title, 0, "Preparing..."))
        } catch (e: Exception) {
            updateStatus("failed", 0, "", "Failed to enter foreground: ${e.message ?: "Unknown error"}")
            stopSelf()
            return START_NOT_STICKY
        }
        resetState()

        // performDownload stops the service in its finally block, so the end of the latest job
        // ends the service.
        downloadJob = serviceScope.launch {
            performDownload(url, fileName, title)
        }

        return START_NOT_STICKY
    }

    /**
     * Every early return still runs finally, which closes the streams, waits and stops the
     * service unless a newer download has started meanwhile.
     */
    private suspend fun performDownload(url: String, fileName: String, title: String) {
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        try {
            // getExternalFilesDir returns null when external storage is unavailable, so the
            // internal files directory is the fallback.
            val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: filesDir
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, fileName)
            sFilePath.set(file.absolutePath)

            // A non-empty file with this name is treated as a partial download of the same URL and
            // resumed from its length.
            var downloaded = if (file.exists()) file.length() else 0L

            // If the local file appears to be already complete, short-circuit immediately.
            // The size is checked with a HEAD probe first.
            if (downloaded > 0L) {
                // A failed probe, a non-200 answer or an unknown length (-1) all fall through to
                // the normal GET. Example: 5000 bytes on disk and a HEAD Content-Length of 5000
                // completes at 100 with no body transfer.
                try {
                    val headerConn = URL(url).openConnection() as HttpURLConnection
                    headerConn.requestMethod = "HEAD"
                    headerConn.connectTimeout = 8_000
                    headerConn.readTimeout = 8_000
                    val headerCode = headerConn.responseCode
                    if (headerCode == HttpURLConnection.HTTP_OK) {
                        val headerTotal = headerConn.contentLengthLong
                        if (headerTotal > 0L && downloaded >= headerTotal) {
                            sTotalBytes.set(headerTotal)
                            sDownloadedBytes.set(headerTotal)
                            sMaxProgress.set(100)
                            updateStatus("completed", 100, file.absolutePath)
                            headerConn.disconnect()
                            return
                        }
                    }
                    headerConn.disconnect()
                } catch (_: Exception) {
                }
            }

            // For 1000 bytes already on disk, the Range header below reads "bytes=1000-".
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                if (downloaded > 0) {
                    setRequestProperty("Range", "bytes=$downloaded-")
                }
            }
            // Reading responseCode sends the request; network errors here reach the catch block as
            // failed.
            val responseCode = connection.responseCode

            // HTTP 416 indicates the start offset may be equal to or beyond full file size.
            // Use the local bytes as source of truth after verifying server total again.
            if (responseCode == 416 && downloaded > 0L) {
                // A fresh GET without Range is used only for its status and Content-Length, and
                // its body is never read. If it does not confirm a whole file, the 416 is reported
                // as failed below.
                var completed = false
                try {
                    val checkConn = URL(url).openConnection() as HttpURLConnection
                    checkConn.requestMethod = "GET"
                    checkConn.connectTimeout = 8_000
                    checkConn.readTimeout = 8_000
                    if (checkConn.responseCode == HttpURLConnection.HTTP_OK) {
                        val fullTotal = checkConn.contentLengthLong
                        if (fullTotal > 0L && downloaded >= fullTotal) {
                            sTotalBytes.set(fullTotal)
                            sDownloadedBytes.set(fullTotal)
                            sMaxProgress.set(100)
                            updateStatus("completed", 100, file.absolutePath)
                            completed = true
                        }
                    }
                    checkConn.disconnect()
                } catch (_: Exception) {}

                if (completed) {
                    return
                }
            }

            // Any answer other than 200 or 206 fails, with the server's code and message as the
            // reason.
            if (responseCode != HttpURLConnection.HTTP_OK &&
                responseCode != HttpURLConnection.HTTP_PARTIAL) {
                updateStatus("failed", 0, file.absolutePath, "HTTP $responseCode ${connection.responseMessage ?: ""}")
                return
            }

            // A 200 means the server ignored the Range and sends the whole file, so counting
            // restarts at zero and the file is overwritten instead of appended.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                downloaded = 0L
            }

            var total = 0L

            // With 206, Content-Length counts only the remaining bytes, so the resumed offset is
            // added: 1000 on disk plus 4000 sent gives 5000. With 200 it is the full size.
            val contentLength = connection.contentLengthLong
            if (contentLength > 0) {
                total = if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    downloaded + contentLength
                } else {
                    contentLength
                }
            } else {
                // Try Content-Range header
                total = parseTotalFromContentRange(connection) ?: 0L
            }

            sTotalBytes.set(total)
            sDownloadedBytes.set(downloaded)

            // A resumed run starts above zero; for example, 1000 of 5000 gives 20.
            val initialProgress = calcProgress(downloaded, total)
            updateStatus("running", initialProgress, file.absolutePath)

            inputStream = connection.inputStream
            // Appends only for 206; for 200 the file is truncated, which matches resetting
            // downloaded to 0.
            val outputFile = FileOutputStream(file, responseCode == HttpURLConnection.HTTP_PARTIAL)
            outputStream = outputFile
            val buffer = ByteArray(8192)
            var bytesRead: Int
            var wasCancelled = false

            // The cancel flag and coroutine state are checked after each read returns and before
            // writing, so the chunk just read is dropped. A read that is blocked is not
            // interrupted by cancellation.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                if (sIsCancelled.get() || !coroutineContext.isActive) {
                    wasCancelled = true
                    break
                }
                outputFile.write(buffer, 0, bytesRead)
                downloaded += bytesRead.toLong()
                sDownloadedBytes.set(downloaded)

                val current = calcProgress(downloaded, total)
                // The notification is rebuilt only when the whole-number percentage rises, so
                // there are at most about 100 updates per run rather than one per 8 KB chunk.
                if (current > sMaxProgress.get()) {
                    sMaxProgress.set(current)
                    updateNotification(title, current)
                }
            }

            outputFile.flush()

            // The flag is checked again because it may be set after the last read ends the loop;
            // the run then counts as cancelled even though every byte arrived.
            if (wasCancelled || sIsCancelled.get()) {
                updateStatus("cancelled", calcProgress(downloaded, total), file.absolutePath)
            } else {
                sMaxProgress.set(100)
                updateStatus("completed", 100, file.absolutePath)
            }

        } catch (e: Exception) {
            // While cancelling, an exception is reported as cancelled rather than failed, with the
            // highest progress reached.
            if (sIsCancelled.get()) {
                updateStatus("cancelled", sMaxProgress.get(), sFilePath.get())
            } else {
                updateStatus("failed", sMaxProgress.get(), sFilePath.get(),
                    e.javaClass.simpleName + ": " + (e.message ?: "Unknown error"))
            }
        } finally {
            try { outputStream?.close() } catch (_: Exception) {}
            try { inputStream?.close() } catch (_: Exception) {}
            connection?.disconnect()
            // Keep the final state in place for a moment before the service stops.
            try { delay(2000) } catch (_: Exception) {}
            // A download started during the delay has replaced downloadJob and keeps the service.
            if (downloadJob === coroutineContext[Job]) {
                stopForegroundCompat()
                stopSelf()
            }
        }
    }

    /**
     * Parses the total size from the Content-Range header.
     */
    private fun parseTotalFromContentRange(conn: HttpURLConnection): Long? {
        // For "bytes 0-999/5000", the text after the slash gives 5000. An unknown size "*" or a
        // header with no slash yields null, which the caller turns into a total of 0.
        val rangeHeader = conn.getHeaderField("Content-Range") ?: return null
        val slashIndex = rangeHeader.indexOf('/')
        return if (slashIndex >= 0) {
            rangeHeader.substring(slashIndex + 1).trim().toLongOrNull()
        } else null
    }

    /**
     * Gives an integer percentage: 2500 of 5000 is 250000 / 5000 = 50. The multiply is done in
     * Long so large files cannot overflow Int, and the result is clamped to 0..100.
     */
    private fun calcProgress(downloaded: Long, total: Long): Int {
        if (total <= 0) return 0
        return ((downloaded * 100) / total).toInt().coerceIn(0, 100)
    }

    /**
     * An empty filePath keeps the stored path. The reason is always overwritten, so every status
     * without a reason clears the previous one.
     */
    private fun updateStatus(status: String, progress: Int, filePath: String, reason: String = "") {
        sStatus.set(status)
        // Progress never moves backwards.
        sProgress.set(if (progress > sMaxProgress.get()) progress else sMaxProgress.get())
        if (filePath.isNotEmpty()) {
            sFilePath.set(filePath)
        }
        sReason.set(reason)
    }

    /**
     * IMPORTANCE_LOW shows progress without sound. Creating a channel that already exists is
     * allowed, so this can run on every start.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "App Update",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "App update download progress"
            setShowBadge(false)
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotification(title: String, progress: Int, text: String): Notification {
        // Tapping the notification opens the app.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT refreshes the existing intent under request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setOnlyAlertOnce(true)

        // 1..99 draws a determinate bar, 100 or more removes the bar, and 0 (the Preparing state)
        // shows an indeterminate bar.
        when {
            progress in 1..99 -> builder.setProgress(100, progress, false)
            progress >= 100 -> builder.setProgress(0, 0, false)
            else -> builder.setProgress(0, 0, true)
        }

        // Add Cancel action to the notification shade during download.
        val cancelIntent = Intent(this, AppUpdateDownloadService::class.java).apply {
            action = ACTION_CANCEL
        }
        // Request code 1 keeps this PendingIntent apart from the launch intent's code 0. It routes
        // back to onStartCommand with ACTION_CANCEL.
        val cancelPending = PendingIntent.getService(
            this, 1, cancelIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPending)

        return builder.build()
    }

    /**
     * Reuses NOTIFICATION_ID, so it replaces the foreground notification. Errors are swallowed so
     * a notification failure never stops the download.
     */
    private fun updateNotification(title: String, progress: Int) {
        try {
            val notification = buildNotification(
                title,
                progress,
                if (progress >= 100) "Download complete" else "$progress%"
            )
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (_: Exception) {}
    }

    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also dismisses the progress notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Cancel this download: set the cancel flag and cancel the download job.
     */
    private fun cancelDownload() {
        // Unlike requestCancel, this also cancels the coroutine; the loop sees isActive false
        // after its next read returns.
        sIsCancelled.set(true)
        downloadJob?.cancel()
    }

    override fun onDestroy() {
        downloadJob?.cancel()
        // Cancelling the scope ends any running download when the service is destroyed.
        serviceScope.cancel()
        super.onDestroy()
    }
}
