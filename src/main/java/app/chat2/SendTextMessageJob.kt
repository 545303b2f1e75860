/*
 * Sends a pending text message to the room with no attachments and its event id as transaction id,
 * then replaces or fails that adapter entry.
 */
package app.chat2

import app.chat.model.ChatMessage
import com.cysara.xiuliao.ChatActivity

internal suspend fun ChatActivity.textJob(
    pendingMessage: ChatMessage,
    replyMessage: ChatMessage?
) {
    // A null body is sent as an empty string.
    repository
        .sendMessage(
            roomId = roomId,
            body = pendingMessage.body ?: "",
            replyToMessage = replyMessage,
            attachmentPaths = emptyList(),
            quickCapture = false,
            transactionId = pendingMessage.eventId
        )
        .onSuccess {
            adapter.replaceMessage(pendingMessage.eventId, it.message)
            clearReply()
        }
        .onFailure {
            // clearReply is skipped here, so the reply stays set.
            adapter.markFailed(pendingMessage.eventId)
            showSendError(it.message)
        }
}
