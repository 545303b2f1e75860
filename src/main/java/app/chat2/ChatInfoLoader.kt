/*
 * When room info is enabled, loads the room settings without forcing a refresh, keeps them on the
 * activity and binds them on the UI thread.
 */
package app.chat2

import com.cysara.xiuliao.ChatActivity

internal class ChatInfoLoader(private val activity: ChatActivity) {
    suspend fun load() {
        if (!activity.roomInfoEnabled) return
        activity.repository.loadRoom(activity.roomId, false).onSuccess {
            activity.roomSettings = it
            activity.runOnUiThread { activity.bindChatInfo(it) }
        }
    }
}
