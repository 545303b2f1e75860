/*
 * Uploads each selected media item in order, then sends them all as one album message and updates
 * the chat screen with the outcome. upload prepares a temporary file per Uri, uploads it, and for
 * videos also uploads a frame as a thumbnail. run turns the result into screen updates: the
 * placeholder under localId is replaced, or it is marked failed.
 */
package app.chat2

import android.net.Uri
import app.chat.model.AlbumImage
import app.chat.model.ChatMessage
import app.chat.model.SendMessageResponse
import app.media.MediaPreparer
import com.cysara.xiuliao.ChatActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class MediaUploader(
    private val activity: ChatActivity,
    private val caption: String,
    private val localId: String,
    private val uris: ArrayList<Uri>,
    private val replyTo: ChatMessage?
) {
    suspend fun run() {
        // Any exception from upload is caught here, including failed repository results rethrown
        // by getOrThrow.
        runCatching { upload() }
            .onSuccess {
                activity.adapter.replaceMessage(localId, it.message)
                activity.clearReply()
            }
            .onFailure {
                activity.adapter.markFailed(localId)
                // Puts the replied-to message back in the reply preview after a failed send.
                replyTo?.let { activity.setReplyPreview(it) }
                activity.showSendError(it.message)
            }
    }

    private suspend fun upload(): SendMessageResponse {
        val images = mutableListOf<AlbumImage>()
        for (uri in uris) {
            // A Uri with no resolvable type is treated as JPEG, so it takes the m.image path.
            val mime = activity.contentResolver.getType(uri) ?: "image/jpeg"
            // For example, "video/mp4" gives m.video, "image/png" gives m.image.
            val variant = when {
                mime == "image/gif" -> "m.gif"
                mime.startsWith("video/") -> "m.video"
                else -> "m.image"
            }
            val file = MediaPreparer.prepareMedia(activity, uri, variant)
            // Only video gets mp4; GIF and other images are named with jpg.
            val suffix = if (variant == "m.video") "mp4" else "jpg"
            val fileName = if (variant == "m.video") {
                "video_${System.currentTimeMillis()}.$suffix"
            } else {
                "photo_${System.currentTimeMillis()}.$suffix"
            }
            val body = file.asRequestBody(mime.toMediaType())
            // The prepared temp file is removed whether or not the upload succeeds.
            try {
                // A failed upload throws and aborts the whole album.
                val upload = activity.repository.uploadFile(MultipartBody.Part.createFormData("file", fileName, body)).getOrThrow()
                val thumbUrl = if (variant == "m.video") {
                    // When no frame can be extracted, the video is sent without a thumbnail.
                    activity.extractVideoFrame(file)?.let {
                        try {
                            val thumbBody = MultipartBody.Part.createFormData(
                                name = "file",
                                filename = "video-thumbnail-${System.currentTimeMillis()}.jpg",
                                body = it.asRequestBody("image/jpeg".toMediaType())
                            )
                            activity.repository.uploadFile(thumbBody).getOrThrow().url
                        } finally {
                            it.delete()
                        }
                    }
                } else null
                // The length is read here, before the finally block deletes the file.
                images += AlbumImage(upload.url, thumbUrl, if (variant == "m.video") "video.mp4" else "photo.jpg", mime, file.length())
            } finally {
                file.delete()
            }
        }
        // A blank caption is replaced by a fixed default text.
        return activity.repository.sendAlbum(activity.roomId, caption.ifBlank { "\u76f8\u518c" }, images, localId, replyTo).getOrThrow()
    }
}
