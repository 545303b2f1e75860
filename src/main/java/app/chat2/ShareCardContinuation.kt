package app.chat2

import android.widget.Toast
import app.chat.model.RoomSummary
import com.cysara.xiuliao.UserDetailActivity

suspend fun shareCard(
    activity: UserDetailActivity,
    rooms: List<RoomSummary>,
    index: Int,
) {
    // index must be a valid position in rooms, or this throws before any request.
    activity.repository.updateAvatar(rooms[index].roomId, activity.currentUser)
        .onSuccess {
            Toast.makeText(activity, "名片已分享", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(activity, it.message ?: "分享失败", Toast.LENGTH_SHORT).show()
        }
}
