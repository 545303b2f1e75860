/*
 * Keeps a selection of usernames in step with a friend's checkbox. Mode 0 casts the host to
 * CreateGroupActivity and updates selectedUsernames and the create button's label. Any other mode
 * casts it to InviteMembersActivity and updates selectedUsers, the invite button and the status
 * line. The host must match the mode, or the cast throws ClassCastException.
 */
package app.chat2

import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import app.chat.model.Friend
import com.cysara.xiuliao.CreateGroupActivity
import com.cysara.xiuliao.InviteMembersActivity

class FriendCheckChangeListener(
    private val host: AppCompatActivity,
    private val friend: Friend,
    private val mode: Int,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                val activity = host as CreateGroupActivity
                if (isChecked) {
                    activity.selectedUsernames.add(friend.username)
                } else {
                    activity.selectedUsernames.remove(friend.username)
                }

                // The count appears in the label only when something is selected; with three
                // friends checked, the label ends in (3).
                activity.createButton.text = if (activity.selectedUsernames.isEmpty()) {
                    "创建群聊"
                } else {
                    "创建群聊（${activity.selectedUsernames.size}）"
                }
            }
            else -> {
                val activity = host as InviteMembersActivity
                if (isChecked) {
                    activity.selectedUsers.add(friend.username)
                } else {
                    activity.selectedUsers.remove(friend.username)
                }
                // The button stays disabled while an invite is in progress, even when users are
                // selected.
                activity.inviteButton.isEnabled = activity.selectedUsers.isNotEmpty() && !activity.inviting
                activity.inviteButton.text = "邀请（${activity.selectedUsers.size}）"
                activity.status.text =
                    "${activity.friends.size} 位好友 · 已选 ${activity.selectedUsers.size} 人"
            }
        }
    }
}
