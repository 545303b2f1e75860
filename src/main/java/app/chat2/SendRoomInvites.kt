/*
 * Adds the chosen users as room members. Success closes the screen; failure shows the error and
 * lets the user try again.
 */
package app.chat2

import android.widget.Toast
import com.cysara.xiuliao.InviteMembersActivity

class SendRoomInvites(private val activity: InviteMembersActivity) {
    suspend fun send() {
        // toList copies the selection, so the request gets a fixed list.
        val selected = activity.selectedUsers.toList()
        activity.repository.addRoomMembers(activity.roomId, selected)
            .onSuccess {
                Toast.makeText(activity, "邀请已发送", Toast.LENGTH_SHORT).show()
                activity.finish()
            }.onFailure {
                activity.status.text = it.message ?: "邀请失败，请重试"
                activity.inviting = false
                // The button stays disabled when nothing is selected, and its label shows the
                // count; e.g. 3 users gives 邀请（3）.
                activity.inviteButton.isEnabled = activity.selectedUsers.isNotEmpty()
                activity.inviteButton.text = "邀请（${activity.selectedUsers.size}）"
            }
    }
}
