/*
 * Connects script-side calls to native Android code in three groups: config URLs rewritten to one
 * fixed host, a string key-value cache kept in the app database, and numbered system calls handled
 * by the host activity. Each cache function starts a coroutine through the local async helper,
 * gets the DAO there, and reports back only through its op.success or op.fail callback.
 * syscall0ByJs branches on params.magic. A handled branch returns DIWSysCallReturn(true, true) at
 * once and usually sends the real result later through params.complete, often after moving to the
 * main thread. The media branches read either an options object or positional args through the
 * parse helpers, then finish in completeNativeMediaResult, which logs the elapsed time.
 */
package uts.sdk.modules.diwSupport

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebStorage
import androidx.core.content.ContextCompat
import com.velnovo.mobile.park.AppUpdateDownloadService
import com.velnovo.mobile.park.ParkEntryActivity
import com.velnovo.mobile.park.ViewerActivity
import com.rajat.pdfviewer.PdfViewerActivity
import com.rajat.pdfviewer.util.saveTo
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject

// ===== appConfig =====
fun setupAppConfigBaseByJs(config: DIWAppConfigBaseJSONObject): DIWAppConfigBase {
    // Each of the five URLs goes through replaceOrigin separately, in the order the
    // DIWAppConfigBase constructor takes them.
    return DIWAppConfigBase(
        replaceOrigin(config.origin),
        replaceOrigin(config.apiBaseUrl),
        replaceOrigin(config.imUrl),
        replaceOrigin(config.hubUrl),
        replaceOrigin(config.docUrl),
    )
}

fun replaceOrigin(url: String): String {
    val protocolIndex = url.indexOf("://")
    // A string with no "://" is returned unchanged, so relative paths pass through.
    if (protocolIndex < 0) return url
    val scheme = url.substring(0, protocolIndex)
    val pathIndex = url.indexOf("/", protocolIndex + 3)
    val pathAndMore = if (pathIndex >= 0) url.substring(pathIndex) else ""
    return "${scheme}://portal.example${pathAndMore}"
}

// ===== cacheLocal =====

fun parsePagedCacheKeyMeta(key: String): Pair<Long, Long> {
    // Paged keys look like prefix_first_second. Example: "feed_3_1700" gives (3, 1700), and
    // "feed_x_5" gives (0, 5) because a part that does not parse becomes 0. With "a_1_2_3" the
    // second part is "2_3", which does not parse and becomes 0.
    val first = key.indexOf('_')
    val second = key.indexOf('_', startIndex = first + 1)
    // Keys with fewer than two underscores sort as (0, 0). The first < 0 test also covers the case
    // where the second search started at index 0.
    if (first < 0 || second < 0) {
        return Pair(0, 0)
    }
    return Pair(
        key.substring(first + 1, second).toLongOrNull() ?: 0L,
        key.substring(second + 1).toLongOrNull() ?: 0L
    )
}

/**
 * Sorts in descending order: by the first number, then by the second number, then by the whole key
 * in reverse string order. Example: "p_2_5" comes before "p_1_9", and "p_1_9" comes before
 * "p_1_4". The final string step keeps the order total for keys whose numbers are equal.
 */
fun comparePagedCacheKeyDesc(left: String, right: String): Int {
    val leftMeta = parsePagedCacheKeyMeta(left)
    val rightMeta = parsePagedCacheKeyMeta(right)
    if (leftMeta.first != rightMeta.first) {
        return rightMeta.first.compareTo(leftMeta.first)
    }
    if (leftMeta.second != rightMeta.second) {
        return rightMeta.second.compareTo(leftMeta.second)
    }
    return right.compareTo(left)
}

/**
 * Launches the block on the application's coroutine scope with the cache DAO. The Deferred is not
 * kept and nothing is returned, so callers see results only through the callbacks they pass into
 * block.
 */
fun <T> async(block: suspend (CoroutineScope, com.velnovo.mobile.park.CacheStringDao) -> T) {
    val app = com.velnovo.mobile.park.ParkApp.getInstance()
    app.appScope.scope.async {
        val dao = app.db.cacheStringDao()
        block(this, dao)
    }
}

/**
 * A missing key is reported as success with "", so the caller cannot tell a missing key from a
 * stored empty string.
 */
fun cacheGetStringImplByJs(op: CacheGetStringOpJSONObject) {
    async { scope, dao ->
        try {
            val result = dao.getById(op.key)
            if (result != null) {
                op.success.invoke(result.value)
            } else {
                op.success.invoke("")
            }
        } catch (e: Exception) {
            // e.message.toString() turns a null message into the text "null".
            op.fail.invoke(e.message.toString())
        }
    }
}

fun cacheSetStringImplByJs(op: CacheSetStringOpJSONObject) {
    async { scope, dao ->
        try {
            // Builds one row from the key and value; what happens when the key already exists is
            // decided by dao.insert.
            val cacheString = com.velnovo.mobile.park.CacheString(op.key, op.value)
            dao.insert(cacheString)
            op.success.invoke()
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

fun cacheRemoveImplByJs(op: CacheRemoveOpJSONObject) {
    async { scope, dao ->
        try {
            dao.deleteById(op.key)
            op.success.invoke()
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

fun cacheRemoveByPrefixImplByJs(op: CacheRemoveByPrefixOpJSONObject) {
    async { scope, dao ->
        try {
            // Deletes every row whose id matches the prefix, as dao.deleteByPrefix defines
            // matching; success carries no count.
            dao.deleteByPrefix(op.prefix)
            op.success.invoke()
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

fun cacheClearImplByJs(op: CacheClearOpJSONObject) {
    async { scope, dao ->
        try {
            dao.deleteAll()
            op.success.invoke()
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

fun cacheGetInfoImplByJs(op: CacheGetInfoOpJSONObject) {
    async { scope, dao ->
        try {
            // Returns every stored key. The second argument is always 0 and the limit
            // Int.MAX_VALUE, whatever is stored.
            val keys = dao.getIds()
            // No fixed size limit is reported, return large value
            op.success.invoke(UTSArray(keys), 0, Int.MAX_VALUE)
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

/**
 * Deletes rows under the prefix whose JSON value has expireAt greater than 0 and at most now.
 * Example with now = 1000: expireAt 900 is deleted, while 0, 1500, a missing field or a value that
 * is not JSON are all kept. Success gives the number deleted.
 */
fun cacheCleanExpiredByPrefixImplByJs(op: CacheCleanExpiredByPrefixOpJSONObject) {
    async { scope, dao ->
        try {
            val matchedIds = dao.getIdsByPrefix(op.prefix)
            if (matchedIds.isEmpty()) {
                op.success.invoke(0)
                // Returns from the lambda passed to async, so the success call below is not made a
                // second time.
                return@async
            }

            val now = op.now.toLong()
            val expiredIds = dao.getByIds(matchedIds)
                .filter { item ->
                    try {
                        val payload = JSONObject(item.value)
                        val expireAt = payload.optLong("expireAt", 0L)
                        // expireAt of 0 (also the optLong default) means the row has no expiry.
                        expireAt > 0L && expireAt <= now
                    } catch (e: Exception) {
                        false
                    }
                }
                .map { it.id }

            if (expiredIds.isNotEmpty()) {
                // The delete is skipped when nothing expired, which avoids an empty batch call.
                dao.deleteByIds(expiredIds)
            }

            op.success.invoke(expiredIds.size)
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

/**
 * Reports the row count and an estimated size of two bytes per UTF-16 char of each value. Example:
 * values of 10 and 5 chars give (2, 30). Keys are not counted in the size.
 */
fun cacheGetStatsByPrefixImplByJs(op: CacheGetStatsByPrefixOpJSONObject) {
    async { scope, dao ->
        try {
            val matchedIds = dao.getIdsByPrefix(op.prefix)
            if (matchedIds.isEmpty()) {
                op.success.invoke(0, 0)
                return@async
            }

            val rows = dao.getByIds(matchedIds)
            val sizeBytes = rows.fold(0) { total, item ->
                total + (item.value.length * 2)
            }

            op.success.invoke(rows.size, sizeBytes)
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

/**
 * Output follows the order of op.keys, not the order of the rows. A key with no row yields "", and
 * a key repeated in the input yields its value each time.
 */
fun cacheGetStringsImplByJs(op: CacheGetStringsOpJSONObject) {
    async { scope, dao ->
        try {
            val rows = dao.getByIds(op.keys)
            val byId = HashMap<String, String>()
            rows.forEach { item ->
                byId[item.id] = item.value
            }
            val values = op.keys.map { key ->
                byId[key] ?: ""
            }
            op.success.invoke(UTSArray(values))
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

fun cacheGetKeysByPrefixImplByJs(op: CacheGetKeysByPrefixOpJSONObject) {
    async { scope, dao ->
        try {
            val keys = dao.getIdsByPrefix(op.prefix)
            op.success.invoke(UTSArray(keys))
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

/**
 * Pairs keys with values by index. A key whose index is past the end of op.values is skipped, and
 * a repeated key keeps the last value. Example: keys [a, b, a] with values [1, 2, 3] writes a=3
 * and b=2.
 */
fun cacheSetStringsImplByJs(op: CacheSetStringsOpJSONObject) {
    async { scope, dao ->
        try {
            val rowsMap = HashMap<String, String>()
            op.keys.forEach { key, index ->
                if (index < op.values.length) {
                    rowsMap[key] = op.values[index]
                }
            }
            val rows = rowsMap.entries.map { entry ->
                com.velnovo.mobile.park.CacheString(entry.key, entry.value)
            }
            // All rows go to the DAO in one upsert call, after the pairing is done.
            dao.upsert(rows)
            op.success.invoke()
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

fun cacheRemoveKeysImplByJs(op: CacheRemoveKeysOpJSONObject) {
    async { scope, dao ->
        try {
            // Deletes exactly the given ids; ids with no row are passed through as they are.
            dao.deleteByIds(op.keys)
            op.success.invoke()
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

/**
 * Cursor paging over keys under the prefix, newest first by comparePagedCacheKeyDesc. The cursor
 * is the last key of the previous page. Example with sorted [k5, k4, k3, k2, k1] and limit 2: ""
 * gives k5, k4 with cursor k4; k4 gives k3, k2 with cursor k2; k2 gives k1 with hasMore false and
 * cursor "".
 */
fun cacheGetPageStringsByPrefixImplByJs(op: CacheGetPageStringsByPrefixOpJSONObject) {
    async { scope, dao ->
        try {
            val allKeys = dao.getIdsByPrefix(op.prefix)
                .sortedWith(Comparator { left, right -> comparePagedCacheKeyDesc(left, right) })

            val cursor = op.cursor ?: ""
            val start = if (cursor.isEmpty()) {
                0
            } else {
                // A cursor not in the list gives indexOf -1, so start becomes 0 and paging starts
                // again from the top.
                kotlin.math.max(allKeys.indexOf(cursor) + 1, 0)
            }

            // A negative limit is clamped to 0, which gives an empty page.
            val limit = kotlin.math.max(op.limit.toInt(), 0)
            val pageKeys = allKeys.drop(start).take(limit)
            val rows = dao.getByIds(pageKeys)
            val byId = HashMap<String, String>()
            rows.forEach { item ->
                byId[item.id] = item.value
            }

            val values = pageKeys.map { key ->
                byId[key] ?: ""
            }

            // hasMore is true only while keys remain beyond this page.
            val hasMore = start + pageKeys.size < allKeys.size
            val nextCursor = if (hasMore && pageKeys.isNotEmpty()) pageKeys.last() else ""

            op.success.invoke(UTSArray(pageKeys), UTSArray(values), nextCursor, hasMore)
        } catch (e: Exception) {
            op.fail.invoke(e.message.toString())
        }
    }
}

/**
 * A first argument that is an object means object-style options; otherwise the parsers read
 * positional arguments.
 */
private fun utsArgsOptions(params: DIWSysCallParamsJSONObject): UTSJSONObject? {
    return params.args?.getOrNull(0) as? UTSJSONObject
}

private fun utsArg(params: DIWSysCallParamsJSONObject, index: Int): Any? {
    return params.args?.getOrNull(index)
}

/**
 * Numbers count as true when not zero. Strings and null count as false.
 */
private fun utsBool(value: Any?): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        else -> false
    }
}

/**
 * Defaults are 60 and "all". An unknown capture mode becomes "all", and the duration is clamped to
 * 1..300. Example: maxDuration 500 becomes 300, 0 becomes 1, and captureMode "audio" becomes
 * "all". When an options object is given, positional args are ignored.
 */
private fun parseNativeCameraLaunchArgs(params: DIWSysCallParamsJSONObject): NativeCameraLaunchArgs {
    val options = utsArgsOptions(params)
    var maxDuration = 60
    var captureMode = "all"
    if (options != null) {
        val durationValue = options.get("maxDuration")
        if (durationValue is Number) {
            maxDuration = durationValue.toInt()
        }
        val modeValue = options.get("captureMode")
        if (modeValue is String) {
            captureMode = modeValue
        }
    } else {
        (utsArg(params, 0) as? Number)?.let { maxDuration = it.toInt() }
        (utsArg(params, 1) as? String)?.let { captureMode = it }
    }
    if (captureMode != "all" && captureMode != "photo" && captureMode != "video") {
        captureMode = "all"
    }
    val enableEdit = if (options != null) utsBool(options.get("enableEdit")) else utsBool(utsArg(params, 2))
    return NativeCameraLaunchArgs(maxDuration.coerceIn(1, 300), captureMode, enableEdit)
}

/**
 * Defaults are 9 and "all", the count is clamped to 1..100 and any media type other than image or
 * video becomes "all". Positional order is count, type, enableOriginal, enableEdit. Example:
 * maxCount 0 becomes 1.
 */
private fun parseNativeAlbumLaunchArgs(params: DIWSysCallParamsJSONObject): NativeAlbumLaunchArgs {
    val options = utsArgsOptions(params)
    var maxCount = 9
    var mediaType = "all"
    if (options != null) {
        val countValue = options.get("maxCount")
        if (countValue is Number) {
            maxCount = countValue.toInt()
        }
        val typeValue = options.get("mediaType")
        if (typeValue is String) {
            mediaType = typeValue
        }
    } else {
        (utsArg(params, 0) as? Number)?.let { maxCount = it.toInt() }
        (utsArg(params, 1) as? String)?.let { mediaType = it }
    }
    if (mediaType != "all" && mediaType != "image" && mediaType != "video") {
        mediaType = "all"
    }
    val enableOriginal = if (options != null) utsBool(options.get("enableOriginal")) else utsBool(utsArg(params, 2))
    val enableEdit = if (options != null) utsBool(options.get("enableEdit")) else utsBool(utsArg(params, 3))
    return NativeAlbumLaunchArgs(maxCount.coerceIn(1, 100), mediaType, enableOriginal, enableEdit)
}

/**
 * An options path string wins over positional arg 0. The result is trimmed, so a blank path
 * becomes "", which the 702 branch rejects.
 */
private fun parseNativeEditorPath(params: DIWSysCallParamsJSONObject): String {
    val options = utsArgsOptions(params)
    val fromOptions = options?.get("path") as? String
    val explicit = fromOptions ?: (utsArg(params, 0) as? String) ?: ""
    return explicit.trim()
}

/**
 * NativeMediaBridge.resolveResult builds the completion from the result JSON and the array flag,
 * and its ok, msg and data are passed on unchanged. The elapsed time uses elapsedRealtime, the
 * same clock as startedAtMs, so changes to the wall clock do not affect it.
 */
private fun completeNativeMediaResult(
    params: DIWSysCallParamsJSONObject,
    syscall: Int,
    resultJson: String?,
    isArray: Boolean,
    startedAtMs: Long
) {
    val completion = com.velnovo.mobile.park.NativeMediaBridge.resolveResult(resultJson, isArray)
    val elapsedMs = android.os.SystemClock.elapsedRealtime() - startedAtMs
    com.velnovo.mobile.park.NativeMediaBridge.logFinish(syscall, elapsedMs, completion)
    params.complete.invoke(
        DIWSysCallResult(
            completion.ok,
            completion.msg,
            completion.data
        )
    )
}

// ===== diwNative =====
fun syscall0ByJs(params: DIWSysCallParamsJSONObject): DIWSysCallReturn {
    // Asks for location permission and answers from the permission callback with granted as data;
    // ok is true even when permission is refused.
    if (params.magic == 51) {
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                activity.requestLocationPermissions { granted ->
                    params.complete.invoke(DIWSysCallResult(true, "", granted))
                }
            }
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 52) {
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                // Counts as granted if either fine or coarse location is held.
                val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                params.complete.invoke(DIWSysCallResult(true, "", granted))
            }
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 53) {
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                val opened = activity.openAppSettings()
                params.complete.invoke(DIWSysCallResult(true, "", opened))
            }
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 137) {
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            // Unlike the nearby branches, shareText runs on the calling thread and the completion
            // is sent at once.
            val text = params.args?.get(0).toString()
            val ret = activity.shareText(text)
            params.complete.invoke(DIWSysCallResult(true, "", ret))
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 400) {
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                activity.makePhoneCall(params.args?.get(0).toString())
                params.complete.invoke(DIWSysCallResult(true, "", null))
            }
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 588) {
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                // URL is arg 0 and title arg 1. The viewer is set to ask where to save on every
                // download.
                val url = params.args?.get(0).toString()
                val title = params.args?.get(1).toString()
                activity.startActivity(
                    PdfViewerActivity.launchPdfFromUrl(
                        activity,
                        url,
                        title,
                        saveTo.ASK_EVERYTIME,
                        false
                    )
                )
                params.complete.invoke(DIWSysCallResult(true, "", null))
            }
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 413) {
        // 分享PDF文件
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                val pdfPath = params.args?.get(0).toString()
                activity.sharePDF(pdfPath)
                params.complete.invoke(DIWSysCallResult(true, "", null))
            }
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 16) {
        // check is app available
        val pkgID = ""
        if (pkgID.isNotEmpty()) {
            val activity = UTSAndroid.getUniActivity()
            if (activity is ParkEntryActivity) {
                activity.runInMainThread {
                    activity.checkAppLaunched {
                        params.complete.invoke(DIWSysCallResult(true, "", true))
                    }
                }
            }
            return DIWSysCallReturn(true, true)
        }
    } else if (params.magic == 123) {
        // Open app market page
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                // Opens the store page for this app's own package. With no app able to handle
                // market: links, ok stays true and data is false, so callers must check data.
                val marketUri = Uri.parse("market://details?id=${activity.packageName}")
                val intent = Intent(Intent.ACTION_VIEW, marketUri)
                try {
                    activity.startActivity(intent)
                    params.complete.invoke(DIWSysCallResult(true, "", true))
                } catch (e: ActivityNotFoundException) {
                    params.complete.invoke(DIWSysCallResult(true, "", false))
                }
            }
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 360) {
        // 文档查看器
        val filePath = params.args!![0].toString()
        val fileName = params.args!![1].toString()
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                val intent = ViewerActivity.buildIntent(activity, fileName, filePath)
                activity.startActivity(intent)
                params.complete.invoke(DIWSysCallResult(true, "", true))
            }
            return DIWSysCallReturn(true, true)
        }
    } else if (params.magic == 430) {
        // 检查生物识别是否支持
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                // Sends the support check as data with ok true.
                val isSupport = activity.isBioSupported()
                params.complete.invoke(DIWSysCallResult(true, "", isSupport))
            }
            return DIWSysCallReturn(true, true)
        }
    } else if (params.magic == 431) {
        // 执行生物识别
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                val title = params.args!![0].toString()
                val subtitle = params.args!![1].toString()
                val cancel = params.args!![2].toString()
                // ok and data both carry success. The message is "cancel" when the user cancelled,
                // otherwise the error text.
                activity.bioAuthenticate(title, subtitle, cancel) { success, cancelled, code, error ->
                    params.complete.invoke(DIWSysCallResult(success, if (cancelled) "cancel" else error, success))
                }
            }
            return DIWSysCallReturn(true, true)
        }
    } else if (params.magic == 601) {
        // 开始下载 App 更新（使用 foreground service，由前台服务承载下载）
        try {
            // The title is optional arg 2, with "App Update" as the default.
            val url = params.args!![0].toString()
            val fileName = params.args!![1].toString()
            val title = if ((params.args?.size ?: 0) > 2) params.args!![2].toString() else "App Update"
            val context = UTSAndroid.getAppContext()!!

            // Check if already downloading
            if (AppUpdateDownloadService.isBusy()) {
                // A running download is reported as ok with data "1", the same as a new start, so
                // only the message tells the two apart.
                params.complete.invoke(DIWSysCallResult(true, "Download already running", "1"))
                return DIWSysCallReturn(true, true)
            }

            val svcIntent = Intent(context, AppUpdateDownloadService::class.java).apply {
                putExtra("download_url", url)
                putExtra("file_name", fileName)
                putExtra("download_title", title)
            }
            // The service reads these three extras. Any exception here leads to ok false with data
            // "-1".
            context.startForegroundService(svcIntent)
            params.complete.invoke(DIWSysCallResult(true, "", "1"))
        } catch (e: Exception) {
            params.complete.invoke(DIWSysCallResult(false, e.message ?: "Failed to start download", "-1"))
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 602) {
        // 查询 App 更新下载状态
        try {
            // On success the service's state JSON is sent as is. The error path builds a JSON
            // string with status "error" and downloadId -1 so callers can still parse it.
            val json = AppUpdateDownloadService.queryStateJson()
            params.complete.invoke(DIWSysCallResult(true, "", json))
        } catch (e: Exception) {
            val errJson = JSONObject().apply {
                put("downloadId", -1)
                put("status", "error")
                put("progress", 0)
                put("filePath", "")
                put("reason", e.message ?: "")
            }.toString()
            params.complete.invoke(DIWSysCallResult(false, e.message ?: "Query failed", errJson))
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 603) {
        // 取消更新下载
        try {
            val context = UTSAndroid.getAppContext()!!
            // Signal the running download to cancel.
            AppUpdateDownloadService.requestCancel()
            // Also deliver the cancel action to the service.
            val svcIntent = Intent(context, AppUpdateDownloadService::class.java).apply {
                action = "com.velnovo.mobile.park.action.CANCEL_DOWNLOAD"
            }
            context.startService(svcIntent)
            params.complete.invoke(DIWSysCallResult(true, "", true))
        } catch (e: Exception) {
            params.complete.invoke(DIWSysCallResult(false, e.message ?: "Cancel failed", false))
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 700) {
        // 统一拍摄入口：拍照 / 录视频
        val activity = UTSAndroid.getUniActivity()
        // t0 is taken before the main-thread hop, so the logged time includes the wait for the UI
        // thread and the whole capture session.
        val t0 = android.os.SystemClock.elapsedRealtime()
        com.velnovo.mobile.park.NativeMediaBridge.logStart(700, "bridge=open_camera")
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                // Args are parsed inside the main-thread block, just before launch.
                val args = parseNativeCameraLaunchArgs(params)
                activity.startNativeCaptureForResult(
                    args.maxDuration,
                    args.captureMode,
                    args.enableEdit
                ) { resultJson ->
                    completeNativeMediaResult(params, 700, resultJson, false, t0)
                }
            }
        } else {
            com.velnovo.mobile.park.NativeMediaBridge.logFailure(700, "no_activity", "host activity missing")
            params.complete.invoke(DIWSysCallResult(false, "no_activity", null))
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 701) {
        val activity = UTSAndroid.getUniActivity()
        val t0 = android.os.SystemClock.elapsedRealtime()
        com.velnovo.mobile.park.NativeMediaBridge.logStart(701, "bridge=open_album")
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                val args = parseNativeAlbumLaunchArgs(params)
                activity.startNativeAlbumPickerForResult(
                    args.maxCount,
                    args.mediaType,
                    args.enableOriginal,
                    args.enableEdit
                ) { resultJson ->
                    completeNativeMediaResult(params, 701, resultJson, true, t0)
                }
            }
        } else {
            com.velnovo.mobile.park.NativeMediaBridge.logFailure(701, "no_activity", "host activity missing")
            params.complete.invoke(DIWSysCallResult(false, "no_activity", null))
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 702) {
        val activity = UTSAndroid.getUniActivity()
        val t0 = android.os.SystemClock.elapsedRealtime()
        com.velnovo.mobile.park.NativeMediaBridge.logStart(702, "bridge=open_editor")
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                val sourcePath = parseNativeEditorPath(params)
                // An empty path is rejected before the editor starts, and the failure is logged
                // with the same code as the message.
                if (sourcePath.isEmpty()) {
                    com.velnovo.mobile.park.NativeMediaBridge.logFailure(702, "invalid_path", "empty source path")
                    params.complete.invoke(DIWSysCallResult(false, "invalid_path", null))
                } else {
                    activity.startNativeImageEditorForResult(sourcePath) { resultJson ->
                        completeNativeMediaResult(params, 702, resultJson, false, t0)
                    }
                }
            }
        } else {
            com.velnovo.mobile.park.NativeMediaBridge.logFailure(702, "no_activity", "host activity missing")
            params.complete.invoke(DIWSysCallResult(false, "no_activity", null))
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 703) {
        val activity = UTSAndroid.getUniActivity()
        if (activity is ParkEntryActivity) {
            activity.runInMainThread {
                // Accept either object-style or positional args
                val optionsArg = params.args?.getOrNull(0) as? UTSJSONObject
                var url = ""
                var poster = ""
                var title = ""
                var loop = true
                var muted = false
                if (optionsArg != null) {
                    // Types are checked strictly here. loop and muted must be real Booleans, and
                    // numbers fall back to the defaults, unlike utsBool.
                    url = optionsArg.get("url") as? String ?: ""
                    poster = optionsArg.get("poster") as? String ?: ""
                    title = optionsArg.get("title") as? String ?: ""
                    loop = optionsArg.get("loop") as? Boolean ?: true
                    muted = optionsArg.get("muted") as? Boolean ?: false
                } else {
                    url = params.args?.getOrNull(0) as? String ?: ""
                    poster = params.args?.getOrNull(1) as? String ?: ""
                    title = params.args?.getOrNull(2) as? String ?: ""
                    loop = params.args?.getOrNull(3) as? Boolean ?: true
                    muted = params.args?.getOrNull(4) as? Boolean ?: false
                }
                if (url.isEmpty()) {
                    params.complete.invoke(DIWSysCallResult(false, "no_url", null))
                } else {
                    // startNativeVideoPlayer returns whether the launch worked, and false is
                    // reported as "launch_failed".
                    val ok = activity.startNativeVideoPlayer(url, poster, title, loop, muted)
                    if (ok) {
                        params.complete.invoke(DIWSysCallResult(true, "", null))
                    } else {
                        params.complete.invoke(DIWSysCallResult(false, "launch_failed", null))
                    }
                }
            }
        } else {
            params.complete.invoke(DIWSysCallResult(false, "no_activity", null))
        }
        return DIWSysCallReturn(true, true)
    } else if (params.magic == 900) {
        // 清除缓存并重启应用
        // 1. 清空 cacheDir 下面全部文件
        // 2. 删除 app_webview/Default 下名称含 cache / shader 的子目录以及 Service Worker
        // 3. 删除 codeCacheDir，WebStorage.deleteAllData()
        // 4. 写标记文件 diw_wgt_cache_clear
        // 5. 重启主 Activity 并结束当前进程
        val restartActivity = UTSAndroid.getUniActivity()
        // Each stage catches its own exceptions, so a failed cleanup step does not stop the marker
        // file or the restart. When the restart works the process is killed, so no completion is
        // ever sent on that path.
        if (restartActivity != null) {
            restartActivity.runOnUiThread {
                try {
                    // 清 cacheDir
                    val cacheDir = restartActivity.cacheDir
                    if (cacheDir != null && cacheDir.isDirectory) {
                        // Only the contents are deleted; cacheDir itself stays.
                        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                    }
                    // WebView 的 app_webview/Default 目录：删除缓存类子目录
                    // - Default/Cache, Default/Code Cache, Default/GPUCache 等
                    // - Default/Service Worker
                    val userDataDir = restartActivity.filesDir.parentFile
                    if (userDataDir != null) {
                        val webViewDefault = File(userDataDir, "app_webview/Default")
                        if (webViewDefault.isDirectory) {
                            // 调试记录：删之前 Default 下的目录
                            val before = webViewDefault.listFiles()
                                ?.filter { it.isDirectory }
                                ?.map { "${it.name}/[${it.listFiles()?.filter { f -> f.isDirectory }?.joinToString(",") { d -> d.name } ?: ""}]" }
                                ?: emptyList()
                            android.util.Log.i("DIW_WGT", "WebView dirs before clear: $before")
                            webViewDefault.listFiles()?.forEach { sub ->
                                if (!sub.isDirectory) return@forEach
                                val name = sub.name
                                // Names are compared in lowercase. "GPUCache" and "Code Cache"
                                // match, while "Local Storage" or "IndexedDB" are kept, and
                                // "Service Worker" matches only by exact name.
                                val cacheLike = name.lowercase().let {
                                    it.contains("cache") || it.contains("shader") || it == "service worker"
                                }
                                if (cacheLike) sub.deleteRecursively()
                            }
                        }
                    }
                    // 清 codeCacheDir
                    try {
                        restartActivity.codeCacheDir?.deleteRecursively()
                    } catch (_: Exception) {}
                    // 清 WebStorage 数据
                    WebStorage.getInstance().deleteAllData()
                } catch (_: Exception) {}

                // 写标记文件给下次启动用
                try {
                    val markerFile = File(restartActivity.filesDir, "diw_wgt_cache_clear")
                    // createNewFile leaves an existing marker in place, so repeated clears are
                    // harmless.
                    markerFile.createNewFile()
                } catch (_: Exception) {}

                try {
                    val packageManager = restartActivity.packageManager
                    val launchIntent =
                        packageManager.getLaunchIntentForPackage(restartActivity.packageName)
                    if (launchIntent != null) {
                        // 使用 Intent.FLAG_ACTIVITY_CLEAR_TOP 确保重新创建 Activity
                        // 而不是恢复当前 Activity
                        launchIntent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                        restartActivity.startActivity(launchIntent)
                        // finishAffinity closes this task's activities before the process is
                        // killed, and the new task started above then runs in a fresh process.
                        restartActivity.finishAffinity()

                        // 完全杀掉当前进程，确保没有任何内存残留
                        android.os.Process.killProcess(android.os.Process.myPid())
                    } else {
                        params.complete.invoke(
                            DIWSysCallResult(false, "no_launch_intent", null)
                        )
                    }
                } catch (e: Exception) {
                    params.complete.invoke(
                        DIWSysCallResult(false, e.message ?: "restart_failed", null)
                    )
                }
            }
        } else {
            params.complete.invoke(
                DIWSysCallResult(false, "no_activity", null)
            )
        }
        return DIWSysCallReturn(true, true)
    }
    // Codes not handled above fall through to the default return. So do the 16, 360, 430 and 431
    // branches when they do not return early.
    return DIWSysCallReturn()
}
