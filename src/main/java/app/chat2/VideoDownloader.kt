/*
 * Streams a video from a URL straight into the shared video collection through MediaStore, on the
 * calling thread. On Q and later, the entry is created as pending in a Movies subfolder and
 * published once fully written. On any failure, the inserted entry is deleted and the error is
 * rethrown, and the connection is disconnected in every case.
 */
package app.chat2

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.copyTo
import kotlin.io.use

/**
 * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
 */
val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

fun downloadVideoToGallery(context: Context, url: String) {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 60_000
    connection.instanceFollowRedirects = true
    connection.setRequestProperty("X-IM-Client-Type", "ANDROID")
    val resolver = context.contentResolver
    var target: Uri? = null
    try {
        // Any non-2xx status, such as 404, throws before anything is inserted, so the catch block
        // has nothing to delete.
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("视频下载失败（${connection.responseCode}）")
        }
        // Parameters are dropped, so "video/mp4; codecs=x" becomes "video/mp4". A missing or
        // non-video type falls back to "video/mp4".
        val mime = connection.contentType
            ?.substringBefore(';')
            ?.takeIf { it.startsWith("video/") }
            ?: "video/mp4"
        val extension = when (mime) {
            "video/quicktime" -> "mov"
            "video/webm" -> "webm"
            else -> "mp4"
        }
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "IM-${System.currentTimeMillis()}.$extension")
            put(MediaStore.Video.Media.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/即时通讯")
                // A pending entry stays hidden from other apps until the flag is cleared after the
                // copy.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        target = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("无法创建视频文件")
        resolver.openOutputStream(target)?.use { output ->
            connection.inputStream.use { input -> input.copyTo(output) }
        } ?: error("无法写入视频")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(target, values, null, null)
        }
    } catch (failure: Throwable) {
        // Removes the entry created by insert, so a failed download leaves no partial video
        // behind.
        target?.let { resolver.delete(it, null, null) }
        throw failure
    } finally {
        connection.disconnect()
    }
}
