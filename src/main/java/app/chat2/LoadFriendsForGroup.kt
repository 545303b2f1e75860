/*
 * Checks that the current user is privileged, then fills the group-creation screen with one
 * checkbox per friend whose account isn't cancelled. Both steps write into CreateGroupActivity's
 * fields and views, so load must run after its layout and membersContainer exist.
 */
package app.chat2

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast
import com.cysara.xiuliao.CreateGroupActivity
import com.cysara.xiuliao.R

class LoadFriendsForGroup(private val activity: CreateGroupActivity) {
    /**
     * The returns inside onSuccess and onFailure leave load itself, because these Result handlers
     * are inline. A non-privileged user or a failed check therefore never reaches getFriends.
     */
    suspend fun load() {
        activity.repository.fetchCurrentUser()
            .onSuccess { session ->
                if (session.privileged != true) {
                    Toast.makeText(activity, "仅特权用户可以创建群聊", Toast.LENGTH_SHORT).show()
                    activity.finish()
                    return
                }
            }.onFailure {
                Toast.makeText(activity, it.message ?: "权限校验失败", Toast.LENGTH_SHORT).show()
                activity.finish()
                return
            }
        activity.repository.getFriends()
            .onSuccess { friends ->
                activity.friends = friends.filterNot { it.accountCancelled }
                activity.findViewById<View>(R.id.progress).visibility = View.GONE
                activity.findViewById<View>(R.id.emptyView).visibility = if (activity.friends.isEmpty()) View.VISIBLE else View.GONE
                activity.membersContainer.removeAllViews()
                activity.friends.forEach { friend ->
                    val row = CheckBox(activity)
                    // The label is remark when not blank, else displayName, else username, with
                    // @username on a second line; e.g. blank remark, displayName "Ann" and
                    // username "ann1" give "Ann\n@ann1".
                    row.text = "${friend.remark?.takeIf { it.isNotBlank() } ?: friend.displayName ?: friend.username}\n@${friend.username}"
                    row.textSize = 16f
                    row.setPadding(24, 18, 24, 18)
                    row.setOnCheckedChangeListener(FriendCheckChangeListener(activity, friend, 0))
                    activity.membersContainer.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            }
            .onFailure {
                Toast.makeText(activity, it.message ?: "好友加载失败", Toast.LENGTH_SHORT).show()
            }
    }
}
