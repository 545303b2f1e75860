/*
 * Sends a read receipt for the room; success clears unread state only when updatesLast, reading
 * isn't paused and the list is at the bottom.
 */
package app.chat2

import com.cysara.xiuliao.ChatActivity

suspend fun ChatActivity.markRoomRead(
    eventId: String,
    updatesLast: Boolean,
) {
    repository.markRoomRead(roomId, eventId)
        .onSuccess {
            if (updatesLast &&
                !isReadPaused &&
                isAtBottom()
            ) {
                unreadAnchor = null
                unreadCount = 0
                updateLatestButton()
            }
        }.onFailure {
            // Only clears a matching pending ID, leaving a newer one alone.
            if (pendingReadEventId == eventId) {
                pendingReadEventId = null
            }
        }
}
