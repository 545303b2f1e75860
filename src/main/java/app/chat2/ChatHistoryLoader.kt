/*
 * Loads a page of messages around a target event and shows it with the target scrolled into view,
 * but only if generation still equals loadGeneration, so results from a superseded load are
 * dropped. The finally block always clears the loading flag and re-enables the latest button, but
 * it hides the skeleton only for the current generation.
 */
package app.chat2

import android.widget.Toast
import androidx.core.view.isVisible
import com.cysara.xiuliao.ChatActivity

suspend fun ChatActivity.loadChatHistory(eventId: String, generation: Int) {
    try {
        repository.fetchMessagesAround(roomId, eventId)
            .onSuccess { page ->
                if (generation != loadGeneration) return
                // Events deleted on this device are dropped. If the target is one of them,
                // it is filtered out and the not-found toast shows.
                val incoming = page.messages
                    .filterNot { repository.isDeletedLocally(roomId, it.eventId) }
                    .sortedWith(compareBy { it.timestamp })
                // The index is taken after sorting by timestamp, so it matches the target's
                // position in the list given to the adapter.
                val targetIndex = incoming.indexOfFirst { it.eventId == eventId }
                if (targetIndex < 0) {
                    Toast.makeText(
                        this,
                        "未找到该历史消息，消息可能已被删除",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@onSuccess
                }
                adapter.setMessages(incoming)
                hasOlderMessages = page.hasOlder
                hasNewerMessages = page.hasNewer
                isBrowsingHistory = true
                updateLatestButton()
                // The scroll is posted so that it runs after the adapter update.
                messageRecyclerView.post { scrollToMessage(targetIndex) }
            }
            .onFailure {
                // Because onSuccess and onFailure are inline, this return leaves the whole
                // function, and finally still runs.
                if (generation != loadGeneration) return
                Toast.makeText(
                    this,
                    it.message ?: "历史消息加载失败，请稍后重试",
                    Toast.LENGTH_SHORT
                ).show()
            }
    } finally {
        isLoadingLive = false
        latestMessagesButton.isEnabled = true
        if (generation == loadGeneration) {
            messageSkeleton.isVisible = false
        }
    }
}
