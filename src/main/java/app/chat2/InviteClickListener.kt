/*
 * Handles the invite screen's buttons: action 0 closes the screen, and any other value starts
 * sending invites for the selected users.
 */
package app.chat2

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.InviteMembersActivity
import kotlinx.coroutines.launch

internal class InviteClickListener(
    private val activity: InviteMembersActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            else -> {
                // The inviting flag is set before the coroutine starts, so a second tap returns
                // here while a send is in flight.
                if (activity.selectedUsers.isEmpty() || activity.inviting) return
                activity.inviting = true
                activity.inviteButton.isEnabled = false
                activity.inviteButton.text = "\u9080\u8bf7\u4e2d\u2026"
                activity.lifecycleScope.launch { SendRoomInvites(activity).send() }
            }
        }
    }
}
