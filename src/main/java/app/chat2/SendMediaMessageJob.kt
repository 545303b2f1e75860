/*
 * Uploads pending media with its event id as transaction id, then replaces that adapter entry with
 * the sent message or marks it failed.
 */
package app.chat2

import android.net.Uri
import app.chat.model.ChatMessage
import com.cysara.xiuliao.ChatActivity

internal suspend fun ChatActivity.mediaJob(
    uri: Uri,
    pendingMessage: ChatMessage,
    replyMessage: ChatMessage?
) {
    // A null type or body defaults to a video.
    uploadMedia(
        uri = uri,
        msgType = pendingMessage.msgtype ?: "m.video",
        body = pendingMessage.body ?: "视频",
        roundVideo = pendingMessage.roundVideo,
        replyToMessage = replyMessage,
        transactionId = pendingMessage.eventId
    )
        .onSuccess {
            adapter.replaceMessage(pendingMessage.eventId, it.message)
            clearReply()
        }
        .onFailure {
            // clearReply is not called on failure, so the reply stays set.
            adapter.markFailed(pendingMessage.eventId)
            showSendError(it.message)
        }
}
