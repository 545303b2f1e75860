package app.chat2

import android.widget.TextView
import android.widget.Toast
import com.cysara.xiuliao.R
import com.cysara.xiuliao.UserDetailActivity

/**
 * Saves the note typed in the user card's remark dialog: the in-group remark when the card was
 * opened from a group, otherwise the friend remark. A saved remark replaces the shown name; a blank
 * one shows the display name again.
 */
class SaveRemarkTask(
    private val isGroupRoom: Boolean,
    private val activity: UserDetailActivity,
    private val text: String,
) {
    suspend fun run() {
        val remark = text.trim()
        val result = if (isGroupRoom) {
            activity.repository.updateMemberRemark(activity.groupRoomId, activity.userId, remark)
        } else {
            activity.repository.updateFriendRemark(activity.userId, remark)
        }
        result.onSuccess {
            if (isGroupRoom) activity.groupRemark = remark
            activity.findViewById<TextView>(R.id.tvName).text = remark.ifBlank { activity.displayName }
            Toast.makeText(activity, "备注已保存", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(activity, it.message ?: "备注保存失败", Toast.LENGTH_SHORT).show()
        }
    }
}
