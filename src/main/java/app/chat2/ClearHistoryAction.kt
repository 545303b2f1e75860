package app.chat2

import android.widget.Toast
import com.cysara.xiuliao.ChatActivity

@Suppress("DEPRECATION")
internal suspend fun ChatActivity.clearMyHistory(generation: Int) {
    val result = repository.clearHistory(roomId)
    // Only reset the view if no newer clear began meanwhile; a failure is still reported below
    // either way.
    if (result.isSuccess && generation == clearHistoryGeneration) {
        adapter.setMessages(emptyList())
        unreadCount = 0
        updatePinnedBar()
        isBrowsingHistory = false
        hasOlderMessages = false
        updateLatestButton()
        Toast.makeText(this, "历史消息已清空", Toast.LENGTH_SHORT).show()
    }
    result.exceptionOrNull()?.let { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
}
