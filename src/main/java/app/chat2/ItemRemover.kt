package app.chat2

import app.chat.model.GifFavorite
import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removeItem(activity: ChatActivity, item: GifFavorite) {
    activity.repository.deleteGif(item.id)
        .onSuccess {
            // On success, drops every member whose id matches the item and then rebuilds the
            // panel.
            activity.emojis = activity.emojis.filterNot { member -> member.id == item.id }
            activity.buildEmojiPanel(true)
        }
        .onFailure { activity.showSendError(it.message) }
}
