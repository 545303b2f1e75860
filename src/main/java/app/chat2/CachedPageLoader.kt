package app.chat2

import app.chat.model.MessagesPage
import com.cysara.xiuliao.ChatActivity

class CachedPageLoader(val activity: ChatActivity) {
    suspend fun load(): MessagesPage? {
        val repository = activity.repository
        val roomId = activity.roomId
        val store = repository.messageStore
        // Null means there are no older messages. Otherwise the page is built only from the local
        // cache.
        if (!store.hasCachedMessages(roomId)) return null
        // The newest page's worth, the same window the refresh from the server brings.
        return MessagesPage(store.getCachedMessages(roomId).takeLast(80), null, null, store.isRoomInitialized(roomId))
    }
}
