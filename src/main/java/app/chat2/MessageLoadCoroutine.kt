/*
 * Fetches a message page for the room and replaces the adapter's list with it, unless the result
 * has gone stale; a failed fetch is ignored.
 */
package app.chat2

import com.cysara.xiuliao.ChatActivity

suspend fun loadMessagePage(activity: ChatActivity, generation: Int) {
    val result = activity.repository.fetchMessages(
        activity.roomId,
        80,
        null
    )

    result
        .onSuccess { page ->
            if (generation != activity.loadGeneration || activity.leaving) return
            // Read before the list is replaced, so it reflects where the user was.
            val shouldStickToBottom = activity.isAtBottom()
            activity.adapter.setMessages(
                page.messages
                    .filterNot { activity.repository.isDeletedLocally(activity.roomId, it.eventId) }
                    .sortedWith(compareBy { it.timestamp })
            )
            activity.hasOlderMessages = page.hasOlder
            if (shouldStickToBottom || activity.pendingScrollToBottom) {
                // A pending scroll while the user is not at the bottom resets unread and clears
                // the flag, but does not scroll.
                if (shouldStickToBottom) {
                    activity.scrollToBottom()
                }
                activity.resetUnread()
                activity.pendingScrollToBottom = false
            }
        }
}
