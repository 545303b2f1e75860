package app.chat2

import app.chat.model.GifFavorite
import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removeGif(activity: ChatActivity, gif: GifFavorite) {
    activity.repository.deleteGif(gif.id)
        .onSuccess {
            // On success, drops every emoji whose id matches the GIF and then rebuilds the
            // panel.
            activity.gifs = activity.gifs.filterNot { emoji -> emoji.id == gif.id }
            activity.buildEmojiPanel(true)
        }
        .onFailure { activity.showSendError(it.message) }
}
