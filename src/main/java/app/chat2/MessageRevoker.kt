/*
 * Asks the server to revoke one message and, only on success, removes it from the adapter and
 * refreshes pinned messages; either outcome shows a toast.
 */
package app.chat2

import android.widget.Toast
import app.chat.model.ChatMessage
import com.cysara.xiuliao.ChatActivity

@Suppress("DEPRECATION")
internal suspend fun ChatActivity.revokeMyMessage(message: ChatMessage) {
    repository.revokeMessage(roomId, message.eventId).onSuccess {
        adapter.removeMessage(message.eventId)
        refreshPinnedMessages()
        Toast.makeText(this, "已双向删除", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(this, it.message ?: "删除失败", Toast.LENGTH_SHORT).show()
    }
}
