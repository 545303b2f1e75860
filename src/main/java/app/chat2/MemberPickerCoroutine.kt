/*
 * Loads the room and offers its other members in a choice dialog; a failed load, or a room with no
 * eligible members, only shows an error.
 */
package app.chat2

import app.remote.SessionStore
import com.cysara.xiuliao.RedPacketActivity
import androidx.appcompat.app.AlertDialog

suspend fun openMemberPicker(activity: RedPacketActivity, roomId: String) {
    activity.repository.loadRoom(
        roomId,
        false
    ).onSuccess { room ->
        val selfId = SessionStore(activity).getUserId()
        // Members with no userId, or with the signed-in user's id, are left out.
        val options = room.members.filter { member ->
            member.userId != null && member.userId != selfId
        }
        if (options.isEmpty()) {
            activity.showError("没有可选成员")
            return@onSuccess
        }
        val builder = AlertDialog.Builder(activity).setTitle("选择专属成员")
        val labels = options.map { member ->
            member.displayName?.takeIf(String::isNotBlank)
                ?: member.username
        }.toTypedArray()
        // Labels are built from options in the same order, so each row in the dialog lines up with
        // options at that index.
        builder.setItems(labels, DialogClickDispatcher(5, activity, options))
        builder.show()
    }.onFailure { error -> activity.showError(error.message) }
}
