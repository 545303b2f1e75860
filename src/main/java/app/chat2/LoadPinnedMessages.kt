/*
 * Loads the room's pinned messages and redraws the bar from the first one; failures are silently
 * ignored.
 */
package app.chat2

import com.cysara.xiuliao.ChatActivity

suspend fun ChatActivity.loadPinnedMessages() {
    repository.getPinnedMessages(roomId)
        .onSuccess { pinned ->
            pinnedMessages = pinned
            pinnedIndex = 0
            updatePinnedBar()
        }
}
