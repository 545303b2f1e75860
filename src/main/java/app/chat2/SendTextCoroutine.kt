/*
 * Sends a pending text message with its mentions and reply, then replaces the pending entry on
 * success or marks it failed, keyed by pendingId.
 */
package app.chat2

import app.chat.model.ChatMessage
import com.cysara.xiuliao.ChatActivity

internal class SendTextCoroutine(
    private val activity: ChatActivity,
    private val text: String,
    private val pendingId: String,
    private val mentions: ArrayList<String>,
    private val replyTo: ChatMessage?
) {
    suspend operator fun invoke() {
        val repository = activity.repository
        val roomId = activity.roomId
        // "all" becomes a flag, and other entries that are not numeric ids are dropped, so
        // ["all","12","x"] gives userIds [12] and allSelected true.
        val userIds = mentions.filter { it != "all" }.mapNotNull { it.toLongOrNull() }
        val allSelected = mentions.contains("all")
        repository.sendTextWithMentions(roomId, text, replyTo, userIds, allSelected, pendingId)
            .onSuccess { response ->
                activity.adapter.replaceMessage(pendingId, response.message)
                activity.clearReply()
            }.onFailure { error ->
                activity.adapter.markFailed(pendingId)
                activity.showSendError(error.message)
            }
    }
}
