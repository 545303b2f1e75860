package app.chat2

import app.chat.model.ChatRoomInfo
import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removeItem(activity: ChatActivity, item: ChatRoomInfo) {
    activity.repository.deleteGif(item.id)
        .onSuccess {
            // On success, drops every member whose id matches the item and then rebuilds the
            // panel.
            activity.gifs = activity.gifs.filterNot { member -> member.id == item.id }
            activity.buildEmojiPanel(true)
        }
        .onFailure { activity.showSendError(it.message) }
}
