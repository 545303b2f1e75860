/*
 * Uploads each picked image or video and then sends them together as one album message that
 * replaces the optimistic draft entry. Videos also get a cover frame, which is uploaded
 * separately. Temporary files are deleted in finally blocks, whether or not the upload succeeds.
 * Everything runs inside runCatching, so the first failure stops the remaining items, marks the
 * draft failed and shows an error.
 */
package app.chat2

import android.net.Uri
import app.chat.model.AlbumImage
import app.chat.model.ChatMessage
import app.media.MediaPreparer
import com.cysara.xiuliao.ChatActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class MediaSendTask(
    private val uris: ArrayList<Uri>,
    private val activity: ChatActivity,
    private val eventDraft: ChatMessage,
    private val replyTo: ChatMessage?
) {
    suspend fun run() {
        runCatching {
            val albumImages = ArrayList<AlbumImage>()
            uris.forEach { uri ->
                val mimeType = activity.contentResolver.getType(uri) ?: "image/jpeg"
                val kind = if (mimeType.startsWith("video/")) "m.video" else "m.image"
                val file = MediaPreparer.prepareMedia(activity, uri, kind)
                val filename = if (kind == "m.video") {
                    "video_${System.currentTimeMillis()}.mp4"
                } else {
                    "photo_${System.currentTimeMillis()}.jpg"
                }
                val part = MultipartBody.Part.createFormData(
                    "file", filename,
                    file.asRequestBody(mimeType.toMediaType())
                )
                try {
                    // getOrThrow turns a failed Result into an exception, which leaves the loop
                    // and skips every remaining URI.
                    val upload = activity.repository.uploadFile(part).getOrThrow()
                    var coverUrl: String? = null
                    if (kind == "m.video") {
                        val coverFile = activity.extractVideoFrame(file)
                        // With no extracted frame, thumbnailUrl stays null and the video is still
                        // added.
                        if (coverFile != null) {
                            try {
                                val coverName = "video-thumbnail-${System.currentTimeMillis()}.jpg"
                                val coverPart = MultipartBody.Part.createFormData(
                                    "file", coverName,
                                    coverFile.asRequestBody("image/jpeg".toMediaType())
                                )
                                // A failed cover upload also aborts the whole album, after the
                                // finally deletes the cover file.
                                coverUrl = activity.repository.uploadFile(coverPart).getOrThrow().url
                            } finally {
                                coverFile.delete()
                            }
                        }
                    }
                    albumImages.add(
                        AlbumImage(
                            mediaUrl = upload.url,
                            thumbnailUrl = coverUrl,
                            fileName = if (kind == "m.video") "video.mp4" else "photo.jpg",
                            mimeType = mimeType,
                            fileSize = file.length()
                        )
                    )
                } finally {
                    file.delete()
                }
            }
            activity.repository.sendAlbum(
                activity.roomId,
                eventDraft.body?.takeIf { it.isNotBlank() } ?: "相册",
                albumImages,
                eventDraft.eventId,
                replyTo
            ).getOrThrow()
        }.onSuccess { response ->
            activity.adapter.replaceMessage(eventDraft.eventId, response.message)
            // The reply is cleared only on success, so a failed send keeps the reply target.
            activity.clearReply()
        }.onFailure { error ->
            activity.adapter.markFailed(eventDraft.eventId)
            activity.showSendError(error.message)
        }
    }
}
