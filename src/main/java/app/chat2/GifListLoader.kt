/*
 * Fetches the GIF list into the chat activity. On failure the current gifs are left unchanged.
 */
package app.chat2

import com.cysara.xiuliao.ChatActivity

class GifListLoader(val activity: ChatActivity) {

    suspend fun load() {
        val result = activity.repository.getGifs()
        if (result.isSuccess) {
            activity.gifs = result.getOrThrow()
            if (activity.emojiPanelRequested) activity.buildEmojiPanel(true)
        }
    }
}
