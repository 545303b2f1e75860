package app.chat2

import android.content.Intent
import android.widget.Toast
import app.intent.ChatIntents
import com.cysara.xiuliao.AccountCenterActivity
import com.cysara.xiuliao.R
import com.cysara.xiuliao.UserDetailActivity

/**
 * The user card's main button. Its text, set by loadUserDetail, tells what it does: "edit profile"
 * (own card) opens the account centre, "send message" (a friend) opens the direct chat, and
 * anything else sends a friend request.
 */
class AddFriendTask(private val activity: UserDetailActivity) {
    suspend fun run() {
        when (activity.addButton.text.toString()) {
            activity.getString(R.string.edit_profile) ->
                activity.startActivity(Intent(activity, AccountCenterActivity::class.java))
            activity.getString(R.string.send_message) -> {
                activity.repository.openDirectRoom(activity.username)
                    .onSuccess { room ->
                        activity.startActivity(
                            ChatIntents.chatIntent(activity, room.roomId, activity.shownUser.displayName?.takeIf { it.isNotBlank() } ?: activity.username, 0, null)
                        )
                    }.onFailure {
                        Toast.makeText(activity, it.message ?: "打开会话失败", Toast.LENGTH_SHORT).show()
                    }
            }
            else -> {
                activity.repository.addFriend(activity.username, false)
                    .onSuccess {
                        Toast.makeText(activity, "已发送好友申请", Toast.LENGTH_SHORT).show()
                    }.onFailure {
                        Toast.makeText(activity, it.message ?: "发送好友申请失败", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }
}
