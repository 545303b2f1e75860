/*
 * Creates a group from the activity's selected usernames and the given name. On success it opens
 * the new room's chat and finishes the creation screen. On failure it re-enables the create button
 * and shows the error message.
 */
package app.chat2

import android.widget.Toast
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.CreateGroupActivity
import app.intent.ChatIntents

suspend fun createGroupTask(
    activity: CreateGroupActivity,
    name: String
) {
    // selectedUsernames is copied to a list when the call is made.
    val result = activity.repository.createGroup(
        name,
        activity.selectedUsernames.toList()
    )
    result.onSuccess { resp ->
        activity.startActivity(ChatIntents.chatIntent(
            activity,
            resp.roomId,
            name,
            0,
            null
        ))
        activity.finish()
    }.onFailure { e ->
        activity.createButton.isEnabled = true
        Toast.makeText(activity, e.message ?: "创建群聊失败", Toast.LENGTH_SHORT).show()
    }
}
