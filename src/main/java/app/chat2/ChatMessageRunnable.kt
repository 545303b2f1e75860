package app.chat2

import app.chat.model.RealtimeMessageEvent
import com.cysara.xiuliao.ChatActivity

/**
 * ChatActivity — realtime message event handlers (receipt updates + new messages).
 */
internal class ChatMessageRunnable(
    private val activity: ChatActivity,
    private val event: RealtimeMessageEvent,
    private val kind: Int
) : Runnable {
    override fun run() { when (kind) {
        0 -> { val event = event
                // The receipt update is skipped for an event deleted on this device.
                if (!activity.repository.isDeletedLocally(activity.roomId, event.message.eventId)) {
                    val messages = activity.adapter.messages
                    val index = messages.indexOfFirst { it.eventId == event.message.eventId }
                    if (index >= 0) {
                        val current = messages[index]
                        // A message already marked "read" never goes back to an earlier status
                        val nextStatus = if (current.receiptStatus == "read") "read" else event.message.receiptStatus ?: current.receiptStatus
                        // The incoming message replaces the row; a null incoming status keeps the
                        // current status.
                        messages[index] = event.message.copy(receiptStatus = nextStatus)
                        activity.adapter.notifyItemChanged(index)
                    }
                }
            }
        else -> { val event = event
                // Events deleted on this device are ignored, so they are never appended again.
                if (activity.repository.isDeletedLocally(activity.roomId, event.message.eventId)) return
                val eventId = event.message.eventId
                // Without an event id the message cannot be matched to a row, so the whole list
                // reloads instead.
                if (eventId.isNullOrBlank()) {
                    activity.reloadMessages(scrollToBottom = false)
                    return
                }
                if (activity.isBrowsingHistory) {
                    activity.newMessageCount += 1
                    activity.updateLatestButton()
                } else {
                    // The bottom position is read before appending, because the append changes the
                    // list length.
                    val shouldFollow = activity.isAtBottom()
                    if (activity.adapter.appendMessage(event.message)) {
                        // A false return from appendMessage means nothing was added, so nothing
                        // scrolls and no counter changes.
                        if (shouldFollow) { activity.scrollToBottom(); activity.resetUnread() } else { activity.newMessageCount += 1; activity.updateLatestButton() }
                    }
                }
            } } }
}
