/*
 * Handles every button on the profile screen with one listener class, where each button gets its
 * own instance whose mode picks the action. The actions open a popup menu, open the chat, invite
 * members, list a media kind, or show the group members. The screen's state is read from the
 * activity at click time.
 */
package app.chat2

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import app.intent.ChatIntents
import com.cysara.xiuliao.GroupMembersActivity
import com.cysara.xiuliao.InviteMembersActivity
import com.cysara.xiuliao.ProfileActivity

/** Click handler for the profile screen's buttons, selected by [mode]. */
class ProfileClickHandler(val activity: ProfileActivity, val mode: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // ProfileMenuHandler matches items by their title text, so these labels must stay
                // identical to the strings it compares.
                val popup = PopupMenu(activity, view)
                popup.menu.add("编辑联系人")
                popup.menu.add("添加到主屏幕")
                popup.menu.add("保存到相册")
                popup.setOnMenuItemClickListener(ProfileMenuHandler(activity))
                popup.show()
            }
            // Uses the name currently shown on screen, not a stored value.
            1 -> activity.startActivity(ChatIntents.chatIntent(activity, activity.roomId, activity.profileName.text.toString(), 0, null))
            2 -> {
                val user = activity.roomProfile
                // Nothing happens until roomProfile has loaded, and nothing happens for direct
                // (one-to-one) rooms.
                if (user != null && !user.direct) activity.startActivity(Intent(activity, InviteMembersActivity::class.java).putExtra("room_id", activity.roomId))
            }
            3 -> activity.openMediaList("images", "图片")
            4 -> activity.openMediaList("videos", "视频")
            5 -> activity.openMediaList("files", "文件")
            6 -> activity.openMediaList("audio", "语音消息")
            else -> activity.startActivity(Intent(activity, GroupMembersActivity::class.java).putExtra("room_id", activity.roomId))
        }
    }
}
