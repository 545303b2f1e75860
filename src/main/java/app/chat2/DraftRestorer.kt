/*
 * Reads the room's draft on the IO dispatcher, then puts it into the message input only when the
 * input is still empty.
 */
package app.chat2

import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DraftRestorer(private val activity: ChatActivity) {
    suspend fun restore() {
        val draft = withContext(Dispatchers.IO) {
            DraftLoader(activity).load()
        }
        // The activity can be destroyed while the IO read runs.
        if (draft.isEmpty() || activity.isDestroyed) return
        val input = activity.messageInput
        if (input.text.isNullOrEmpty()) {
            input.setText(draft)
            // Puts the cursor after the restored text.
            input.setSelection(input.text?.length ?: 0)
        }
    }
}
