/*
 * Queries the external MediaStore files table for images and videos, newest first by date added.
 * It builds up to 300 DeviceMedia entries, each with a content URI for its type, a video flag and
 * a duration. A null cursor gives an empty list, and so does any exception thrown during the
 * query.
 */
package app.chat2

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.chat3.DeviceMedia

fun loadRecentMedia(context: Context): List<DeviceMedia> =
    runCatching {
        val result = ArrayList<DeviceMedia>()
        val uri = MediaStore.Files.getContentUri("external")
        context.contentResolver.query(
            uri,
            arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DURATION),
            "${MediaStore.Files.FileColumns.MEDIA_TYPE}=? OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=?",
            arrayOf(
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
            ),
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val typeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            // getColumnIndex returns -1 when the column is missing, and then every duration
            // defaults to 0.
            val durCol = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
            // moveToNext is evaluated before the size check. Once 300 items are stored, the cursor
            // moves one more row, but that row is never read.
            while (cursor.moveToNext() && result.size < 300) {
                val id = cursor.getLong(idCol)
                val isVideo = cursor.getInt(typeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // 视频用 Video.Media URI,图片用 Images.Media URI
                val itemUri = Uri.withAppendedPath(
                    if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id.toString()
                )
                val duration = if (durCol >= 0) cursor.getLong(durCol) else 0L
                result.add(DeviceMedia(itemUri, isVideo, duration))
            }
        }
        result
    }.getOrDefault(emptyList())
