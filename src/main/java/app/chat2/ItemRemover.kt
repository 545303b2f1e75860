package app.chat2

import app.chat.model.ChatRoomInfo
import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removeItem(activity: ChatActivity, item: ChatRoomInfo) {
    activity.repository.searchUsers(item.id)
        .onSuccess {
            // On success, drops every member whose id matches the item and then rebuilds the
            // panel.
            activity.roomMembers = activity.roomMembers.filterNot { member -> member.id == item.id }
            activity.buildEmojiPanel(true)
        }
        .onFailure { ChatActivity.showSendError(activity, it.message) }
}
