package app.chat2

import android.content.Intent
import android.view.View
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.ProfileActivity

class ChatClickListener(
    val activity: ChatActivity,
    val text: String,
    val action: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Action 0 opens the profile screen; any other action inserts the text at the cursor.
        if (action == 0) {
            val roomId = activity.roomId
            // A blank header title falls back to text.
            val displayTitle = activity.chatTitleText.text.toString().ifBlank { text }
            activity.startActivity(
                Intent(activity, ProfileActivity::class.java)
                    .putExtra("room_id", roomId)
                    .putExtra("title", displayTitle)
            )
        } else {
            // selectionStart is negative when there is no cursor, so the text is appended at the
            // end.
            val start = activity.messageInput.selectionStart.takeIf { it >= 0 }
                ?: activity.messageInput.text.length
            // Inserts at the cursor; any selected text is kept, not replaced.
            activity.messageInput.text.insert(start, text)
        }
    }
}
