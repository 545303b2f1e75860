/*
 * Suspends while it reads the saved draft for the activity's room.
 */
package app.chat2

import com.cysara.xiuliao.ChatActivity

class DraftLoader(private val activity: ChatActivity) {
    suspend fun load(): String {
        return activity.repository.messageStore.loadDraft(activity.roomId)
    }
}
