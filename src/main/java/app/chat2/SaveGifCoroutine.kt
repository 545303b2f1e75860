/*
 * Copies the chosen GIF to a local file and uploads it as the multipart part "file" to the
 * repository's GIF favourites, then deletes the local copy. On success it reloads the GIF list,
 * rebuilds the emoji panel in GIF mode and shows a toast. Any error goes to the activity's
 * send-error display.
 */
package app.chat2

import android.net.Uri
import android.widget.Toast
import app.media.MediaPreparer
import com.cysara.xiuliao.ChatActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class SaveGifCoroutine(private val activity: ChatActivity, private val uri: Uri) {

    suspend fun run() {
        // Errors from preparing, uploading or getOrThrow are all caught here, so each of them ends
        // in onFailure.
        val response = runCatching {
            val file = MediaPreparer.prepareMedia(activity, uri, "m.gif")
            val fileName = "animation_${System.currentTimeMillis()}.gif"
            val body = MultipartBody.Part.createFormData("file", fileName, file.asRequestBody("image/gif".toMediaType()))
            try {
                // getOrThrow turns a failed Result into an exception so runCatching records it as
                // a failure.
                activity.repository.saveGifFavorite(body, fileName).getOrThrow()
            } finally {
                // The prepared file is only needed for the upload.
                file.delete()
            }
        }
        response.onSuccess {
            GifListLoader(activity).load()
            activity.buildEmojiPanel(gifMode = true)
            Toast.makeText(activity, "已添加到 GIF 面板", Toast.LENGTH_SHORT).show()
        }.onFailure { activity.showSendError(it.message) }
    }
}
