package app.chat2

import android.net.Uri
import android.widget.Toast
import app.media.FileRequestBody
import app.media.MediaTypes
import app.media.RequestBodies
import app.media.MediaPreparer
import com.cysara.xiuliao.ChatActivity

class SaveGifCoroutine(private val activity: ChatActivity, private val uri: Uri) {

    suspend fun run() {
        val response = runCatching {
            val path = MediaPreparer.prepareMedia(activity, uri, "m.gif")
            val fileName = "animation_${System.currentTimeMillis()}.gif"
            val body = RequestBodies.create(fileName, FileRequestBody(MediaTypes.parse("image/gif"), path, 0))
            try {
                activity.repository.uploadAvatar(body, fileName).getOrThrow()
            } finally {
                // The prepared file is only needed for the upload.
                path.delete()
            }
        }
        response.onSuccess {
            activity.loadRoomState()
            activity.buildEmojiPanel(gifMode = true)
            Toast.makeText(activity, "已添加到 GIF 面板", Toast.LENGTH_SHORT).show()
        }.onFailure { ChatActivity.showSendError(activity, it.message) }
    }
}
