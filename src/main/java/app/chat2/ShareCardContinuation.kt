/*
 * Shares the shown user's contact card into the chosen room and toasts the outcome.
 * ShareCardContinuation keeps the chooser's untyped list and index and casts the list to
 * RoomSummary before calling shareCard.
 */
package app.chat2

import android.widget.Toast
import app.chat.model.RoomSummary
import com.cysara.xiuliao.UserDetailActivity

suspend fun shareCard(
    activity: UserDetailActivity,
    rooms: List<RoomSummary>,
    index: Int,
) {
    // index must lie within rooms, or the lookup throws.
    activity.repository.sendContactCard(rooms[index].roomId, activity.shownUser)
        .onSuccess {
            Toast.makeText(activity, "名片已分享", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(activity, it.message ?: "分享失败", Toast.LENGTH_SHORT).show()
        }
}

/** The room chooser's item click (DialogClickDispatcher kind 6) runs shareCard through this. */
class ShareCardContinuation(
    private val activity: UserDetailActivity,
    private val rooms: List<*>,
    private val index: Int,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run() = shareCard(activity, rooms as List<RoomSummary>, index)
}
