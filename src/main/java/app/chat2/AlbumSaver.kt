/*
 * Copies an image from an http(s) URL, a content or file URI, or a plain file path into the shared
 * MediaStore image collection. save starts the work in a coroutine, while saveImage does the
 * blocking copy: it opens the source, picks a MIME type and file extension, inserts a MediaStore
 * row, and streams the bytes into it. On Android Q and later, the row is kept pending until the
 * copy ends.
 */
package app.chat2

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.launch
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Saves an image (remote url, content/file uri or local path) into the device's Pictures. */
object AlbumSaver {
    /** Starts the save in the background; the result is shown as a toast (saveImageToAlbum). */
    fun save(context: Context, url: String) {
        downloadScope.launch { saveImageToAlbum(context, url) }
    }

    /**
     * Blocks on network and disk I/O, so callers must run it off the main thread. Any failure is
     * thrown to the caller, and a half-written entry is removed.
     */
    fun saveImage(context: Context, url: String) {
        val connection = if (url.startsWith("http://") || url.startsWith("https://")) {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                setRequestProperty("X-IM-Client-Type", "ANDROID")
            }
        } else null
        val resolver = context.contentResolver
        var target: Uri? = null
        try {
            val input: InputStream
            val mime: String
            if (connection != null) {
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException("图片下载失败（${connection.responseCode}）")
                }
                // Parameters are dropped, so "image/png; charset=x" gives "image/png". A missing
                // or non-image type falls back to image/jpeg.
                mime = connection.contentType?.substringBefore(';')?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
                input = connection.inputStream
            } else {
                // A string containing "://" is parsed as a URI. A bare path such as /sdcard/a.png
                // is turned into a file URI.
                val uri = if (url.contains("://")) Uri.parse(url) else Uri.fromFile(File(url))
                mime = resolver.getType(uri)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
                input = resolver.openInputStream(uri) ?: error("无法读取图片")
            }
            // Image types not listed here, such as image/bmp, still get the jpg extension, while
            // MIME_TYPE keeps the real type.
            val extension = when (mime) {
                "image/png" -> "png"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "IM-${System.currentTimeMillis()}.$extension")
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/即时通讯")
                    // The pending flag hides the new row from other apps until the update after
                    // the copy sets it back to 0.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("无法创建图片")
            input.use { source ->
                resolver.openOutputStream(target)?.use { output -> source.copyTo(output) } ?: error("无法保存图片")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(target, values, null, null)
            }
        } catch (failure: Throwable) {
            // The row is deleted only if it was already inserted. A failure before the insert
            // leaves target null, so nothing is deleted.
            target?.let { resolver.delete(it, null, null) }
            throw failure
        } finally {
            connection?.disconnect()
        }
    }
}
