package app.chat2

import android.net.Uri
import app.chat.model.AlbumImage
import app.chat.model.ChatMessage
import app.http.FileRequestBody
import app.http.MediaTypes
import app.http.RequestBodies
import app.media.MediaPreparer
import com.cysara.xiuliao.ChatActivity

class MediaSendTask(
    private val uris: ArrayList<Uri>,
    private val activity: ChatActivity,
    private val eventDraft: ChatMessage,
    private val draftSource: ChatMessage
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
                val part = RequestBodies.toPart(
                    filename,
                    FileRequestBody(MediaTypes.parse(mimeType), file)
                )
                // A failure at any step throws out of the loop, so items already uploaded are
                // never sent, no room is created, and the draft is marked failed.
                try {
                    val upload = activity.repository.uploadFile(part).getOrThrow()
                    var coverUrl: String? = null
                    if (kind == "m.video") {
                        val coverFile = activity.extractVideoFrame(file)
                        // A missing frame only leaves thumbnailUrl null, but a failed cover upload
                        // still aborts the whole send.
                        if (coverFile != null) {
                            try {
                                val coverName = "video-thumbnail-${System.currentTimeMillis()}.jpg"
                                val coverPart = RequestBodies.toPart(
                                    coverName,
                                    FileRequestBody(MediaTypes.parse("image/jpeg"), coverFile)
                                )
                                coverUrl = activity.repository.uploadFile(coverPart).getOrThrow().url
                            } finally {
                                coverFile.delete()
                            }
                        }
                    }
                    albumImages.add(
                        AlbumImage(
                            url = upload.url,
                            thumbnailUrl = coverUrl,
                            filename = if (kind == "m.video") "video.mp4" else "photo.jpg",
                            mimeType = mimeType,
                            size = file.length()
                        )
                    )
                } finally {
                    // Runs after success or failure, so the prepared copy never outlives this
                    // item.
                    file.delete()
                }
            }
            activity.repository.createRoom(
                activity.roomId,
                eventDraft.body?.takeIf { it.isNotBlank() } ?: "相册",
                albumImages,
                eventDraft.eventId,
                draftSource
            ).getOrThrow()
        }.onSuccess { response ->
            activity.adapter.replaceMessage(eventDraft.eventId, response.message)
            ChatActivity.resetReplyState(activity)
        }.onFailure { error ->
            activity.adapter.markFailed(eventDraft.eventId)
            ChatActivity.showSendError(activity, error.message)
        }
    }
}
