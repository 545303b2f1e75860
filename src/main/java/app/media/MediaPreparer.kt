package app.media

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Stages a picked item as a temp file in cacheDir before it is uploaded. The caller deletes the
 * file after the upload.
 */
object MediaPreparer {
    /**
     * m.image is scaled and re-encoded as JPEG (CompressImageAction), m.gif is copied as it is
     * (LoadGifAction), and anything else (m.video, files, voice) is copied with the extension of
     * its MIME type. Runs on the IO dispatcher; a failure is thrown to the caller.
     */
    suspend fun prepareMedia(context: Context, uri: Uri, msgtype: String): File = withContext(Dispatchers.IO) {
        when (msgtype) {
            "m.image" -> CompressImageAction(context, uri).compress()
            "m.gif" -> LoadGifAction(context, uri).load()
            else -> {
                val mime = context.contentResolver.getType(uri)
                val ext = mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
                    ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString()).takeIf { it.isNotBlank() }
                    ?: if (msgtype == "m.video") "mp4" else "bin"
                copyUriToTempFile(context, uri, ext)
            }
        }
    }

    /** Copies the content behind [uri] byte for byte into a new temp file ending in [ext]. */
    fun copyUriToTempFile(context: Context, uri: Uri, ext: String): File {
        val file = File.createTempFile("media_", ".$ext", context.cacheDir)
        val input = context.contentResolver.openInputStream(uri)
        if (input == null) {
            file.delete()
            throw IllegalStateException("无法读取文件")
        }
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }
}
