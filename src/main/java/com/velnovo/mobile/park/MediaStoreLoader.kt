/*
 * Queries the device's media index for images, videos or both on every external volume and turns
 * each row into a MediaItem whose item and bucket ids include the volume name. loadFirstPage
 * returns only the newest rows up to a limit, while load reads every row and groups it into
 * buckets. When there are several volumes, their results are merged and sorted again by date added
 * and then id, both descending. filterByBucket takes a bucket id produced by buildBuckets and
 * selects the matching items from the same list.
 */
package com.velnovo.mobile.park

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log

object MediaStoreLoader {

    /**
     * Holds the full item list together with the buckets built from that same list.
     */
    data class Result(
        val items: List<MediaItem>,
        val buckets: List<MediaBucket>
    )

    /**
     * Returns the newest `limit` items across all volumes without building buckets; a limit of
     * zero or less means no limit at all.
     */
    fun loadFirstPage(context: Context, mediaType: String, limit: Int): List<MediaItem> {
        return queryItems(context, mediaType, limit)
    }

    /**
     * Passes limit 0 so no LIMIT is applied, which makes the bucket counts cover every matching
     * item.
     */
    fun load(context: Context, mediaType: String): Result {
        val allItems = queryItems(context, mediaType, limit = 0)
        val buckets = buildBuckets(allItems, mediaType)
        return Result(allItems, buckets)
    }

    /**
     * On Q and later, asks MediaStore for the external volume names and falls back to the single
     * "external" volume when that list is empty or the call throws; older releases always use
     * "external".
     */
    private fun externalVolumes(context: Context): List<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                MediaStore.getExternalVolumeNames(context).toList().ifEmpty { listOf(VOLUME_EXTERNAL) }
            } catch (e: Exception) {
                Log.w(TAG, "getExternalVolumeNames failed", e)
                listOf(VOLUME_EXTERNAL)
            }
        } else {
            listOf(VOLUME_EXTERNAL)
        }
    }

    private fun queryItems(context: Context, mediaType: String, limit: Int): List<MediaItem> {
        val volumes = externalVolumes(context)
        // A single volume's result is already sorted and limited by the query, so it is returned
        // as is.
        if (volumes.size == 1) return queryVolume(context, volumes.first(), mediaType, limit)

        val out = mutableListOf<MediaItem>()
        // Each volume gets the same limit, so the merged list can hold up to volumes × limit items
        // before it is trimmed.
        volumes.forEach { volume ->
            out.addAll(queryVolume(context, volume, mediaType, limit))
        }
        // Joining the lists leaves each volume's rows in one block, so they are sorted again in
        // the same order as baseSort.
        out.sortWith(compareByDescending<MediaItem> { it.dateAdded }.thenByDescending { it.id })
        // For example, two volumes with 30 rows each and limit 50 give 60 rows, and only the
        // newest 50 are copied out.
        return if (limit > 0 && out.size > limit) ArrayList(out.subList(0, limit)) else out
    }

    /**
     * Any exception is logged, and the method returns whatever rows were collected before it,
     * which may be none.
     */
    private fun queryVolume(context: Context, volume: String, mediaType: String, limit: Int): List<MediaItem> {
        val list = mutableListOf<MediaItem>()
        val collection = MediaStore.Files.getContentUri(volume)
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        )
        // Any mediaType other than "image" or "video" selects both kinds.
        val selectionType = when (mediaType) {
            "image" -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"
            "video" -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
            else -> "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"
        }
        // From Q onward, rows whose is_pending flag is set, meaning files still being written, are
        // excluded.
        val selection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "$selectionType AND $COL_IS_PENDING=0"
        } else {
            selectionType
        }
        // Puts the newest items first, and _ID breaks ties between items with the same date_added.
        val baseSort = "${MediaStore.Files.FileColumns.DATE_ADDED} DESC, ${MediaStore.Files.FileColumns._ID} DESC"

        try {
            context.contentResolver.queryCompat(collection, projection, selection, baseSort, limit)?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                val typeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
                // getColumnIndex returns -1 for a missing column instead of throwing, which leads
                // to the defaults below: duration 0 and a null bucket.
                val durCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
                val bucketIdCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID)
                val bucketNameCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    val type = cursor.getInt(typeCol)
                    val isVideo = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    // A missing MIME type falls back to a generic type for the row's kind.
                    val mime = cursor.getString(mimeCol) ?: if (isVideo) "video/mp4" else "image/jpeg"
                    val duration = if (durCol >= 0) cursor.getLong(durCol) else 0L
                    val size = cursor.getLong(sizeCol)
                    val dateAdded = cursor.getLong(dateCol)
                    val rawBucketId = if (bucketIdCol >= 0) cursor.getString(bucketIdCol) else null
                    val rawBucketName = if (bucketNameCol >= 0) cursor.getString(bucketNameCol) else null
                    // Rows with zero or unknown size are skipped after the query's LIMIT has been
                    // applied, so a page can hold fewer than `limit` items.
                    if (size <= 0L) continue

                    // The URI points into the Video or Images collection of the same volume rather
                    // than Files, and uses the same _ID.
                    val uri = if (isVideo) {
                        ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volume), id)
                    } else {
                        ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(volume), id)
                    }
                    // For example, volume "external_primary" with video id 42 gives
                    // "external_primary:video:42", so equal ids on different volumes stay
                    // distinct.
                    val stableId = buildStableItemId(volume, isVideo, id)
                    val stableBucketId = buildStableBucketId(volume, rawBucketId)
                    list.add(
                        MediaItem(
                            stableId = stableId,
                            id = id,
                            uri = uri,
                            mimeType = mime,
                            isVideo = isVideo,
                            durationMs = duration,
                            size = size,
                            dateAdded = dateAdded,
                            bucketId = stableBucketId,
                            bucketName = rawBucketName?.takeIf { it.isNotEmpty() } ?: "其他"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "MediaStore query failed", e)
        }
        return list
    }

    private fun buildStableItemId(volume: String, isVideo: Boolean, id: Long): String {
        val kind = if (isVideo) "video" else "image"
        return "$volume:$kind:$id"
    }

    /**
     * A null bucket id becomes "0", so every item on a volume that has no bucket shares
     * "<volume>:0".
     */
    private fun buildStableBucketId(volume: String, rawBucketId: String?): String {
        return "$volume:${rawBucketId ?: "0"}"
    }

    private fun ContentResolver.queryCompat(
        uri: Uri,
        projection: Array<String>,
        selection: String,
        baseSort: String,
        limit: Int
    ): Cursor? {
        // A limit of zero or less sends a plain query with no LIMIT.
        if (limit <= 0) {
            return query(uri, projection, selection, null, baseSort)
        }
        // From R onward, the limit goes through the query-args Bundle; before that, "LIMIT n" is
        // appended to the sort-order string.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val args = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, baseSort)
                putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            }
            query(uri, projection, args, null)
        } else {
            query(uri, projection, selection, null, "$baseSort LIMIT $limit")
        }
    }

    /**
     * Builds the "__ALL__" bucket first, using the first item's URI and the total item count, and
     * then one bucket per bucketId in the order the ids first appear.
     */
    fun buildBuckets(items: List<MediaItem>, mediaType: String): List<MediaBucket> {
        val allName = when (mediaType) {
            "image" -> "所有照片"
            "video" -> "所有视频"
            else -> "最近项目"
        }
        val all = MediaBucket(
            "__ALL__",
            allName,
            items.firstOrNull()?.uri,
            items.size
        )

        // Insertion order is kept, and items arrive newest first, so each bucket takes its first
        // and newest item's URI.
        val grouped = linkedMapOf<String, MediaBucket>()
        for (item in items) {
            val current = grouped[item.bucketId]
            if (current == null) {
                grouped[item.bucketId] = MediaBucket(
                    item.bucketId,
                    item.bucketName,
                    item.uri,
                    1
                )
            } else {
                // The bucket is copied with its count raised by one while the URI from the first
                // item is kept; three items in one bucket end with count 3.
                grouped[item.bucketId] = current.copy(count = current.count + 1)
            }
        }
        return buildList {
            add(all)
            addAll(grouped.values)
        }
    }

    /**
     * "__ALL__" returns the same list unchanged; an id that matches no item gives an empty list.
     */
    fun filterByBucket(items: List<MediaItem>, bucketId: String): List<MediaItem> {
        if (bucketId == "__ALL__") return items
        return items.filter { it.bucketId == bucketId }
    }

    private const val TAG = "MediaStoreLoader"
    private const val COL_IS_PENDING = "is_pending"
    private const val COL_BUCKET_ID = "bucket_id"
    private const val COL_BUCKET_NAME = "bucket_display_name"
    private const val COL_DURATION = "duration"
    private const val VOLUME_EXTERNAL = "external"
}
