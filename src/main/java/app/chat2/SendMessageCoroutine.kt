package app.chat2

import android.net.Uri
import app.chat.model.ChatMessage
import com.cysara.xiuliao.ChatActivity

internal class SendMessageCoroutine(
    private val activity: ChatActivity,
    private val uri: Uri,
    private val text: String,
    private val title: String,
    private val isAnonymous: Boolean,
    private val replyTo: ChatMessage?,
    private val pendingId: String
) {
    /**
     * On failure the pending bubble stays, marked failed, and the reply preview is restored so a
     * retry still targets the same message.
     */
    suspend operator fun invoke() {
        ChatActivity.uploadMedia(activity, uri, text, title, isAnonymous, replyTo, pendingId)
            .onSuccess { response ->
                activity.adapter.replaceMessage(pendingId, response.message)
                // Reply state is cleared only after the server accepts the message.
                ChatActivity.resetReplyState(activity)
            }.onFailure { error ->
                activity.adapter.markFailed(pendingId)
                if (replyTo != null) {
                    ChatActivity.setReplyPreview(activity, replyTo)
                }
                ChatActivity.showSendError(activity, error.message)
            }
    }
}
