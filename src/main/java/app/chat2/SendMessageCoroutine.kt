/*
 * Uploads one media attachment for a message already shown as pending. It then swaps the pending
 * entry for the server's message or marks it failed, matching on pendingId.
 */
package app.chat2

import android.net.Uri
import app.chat.model.ChatMessage
import com.cysara.xiuliao.ChatActivity

internal class SendMessageCoroutine(
    private val activity: ChatActivity,
    private val uri: Uri,
    private val msgType: String,
    private val fileName: String,
    private val roundVideo: Boolean,
    private val replyTo: ChatMessage?,
    private val pendingId: String
) {
    suspend operator fun invoke() {
        activity.uploadMedia(uri, msgType, fileName, roundVideo, replyTo, pendingId)
            .onSuccess { response ->
                activity.adapter.replaceMessage(pendingId, response.message)
                activity.clearReply()
            }.onFailure { error ->
                activity.adapter.markFailed(pendingId)
                // The reply is cleared only on success; on failure the quoted message is put back
                // in the preview.
                if (replyTo != null) {
                    activity.setReplyPreview(replyTo)
                }
                activity.showSendError(error.message)
            }
    }
}
