/*
 * Sends a favourite GIF to the activity's room, optionally as a reply. On success the message
 * returned by the server is appended and pushed, the reply target is cleared and the emoji panel
 * is closed. On failure the error goes to the send-error display.
 */
package app.chat2

import app.chat.model.ChatMessage
import app.chat.model.GifFavorite
import com.cysara.xiuliao.ChatActivity

class SendChatMessageTask(
    private val activity: ChatActivity,
    private val gif: GifFavorite,
    private val replyTo: ChatMessage?,
) {

    suspend fun send() {
        activity.repository.sendGif(activity.roomId, gif, replyTo).onSuccess { response ->
            activity.adapter.appendMessage(response.message)
            activity.repository.pushMessage(activity.roomId, response.message)
            activity.clearReply()
            activity.hideEmojiPanel()
        }.onFailure { error ->
            activity.showSendError(error.message)
        }
    }
}
