/*
 * Fetches rooms through the activity's repository and keeps only the non-direct ones, sorted
 * newest first. Each room becomes a group contact row in the activity's adapter, and the empty
 * label shows when no rows remain. On failure a toast is shown instead, and the loading indicator
 * is hidden in both cases.
 */
package app.chat2

import android.view.View
import android.widget.Toast
import app.chat.model.RoomSummary
import app.chat.model.SidebarItem
import app.chat3.ChatUtils
import com.cysara.xiuliao.MyGroupsActivity

class GroupsLoader(private val activity: MyGroupsActivity) {

    suspend fun load() {
        activity.repository.fetchAndSaveRooms()
            .onSuccess { result ->
                val list = result
                    .asSequence()
                    // Group rooms only, latest activity first, each as a list row.
                    .filter { !it.direct }
                    .sortedWith(compareByDescending<RoomSummary> { it.lastMessageTs ?: 0L })
                    .map { room ->
                        val name = room.title ?: room.name ?: room.roomId
                        SidebarItem.Contact(room.roomId, name, room.lastMessageBody.orEmpty(), ChatUtils.pickAvatarColor(name), isGroup = true)
                    }
                    .toList()
                activity.adapter.setItems(list)
                activity.emptyText.visibility =
                    if (list.isEmpty()) View.VISIBLE else View.GONE
            }
            .onFailure {
                Toast.makeText(activity, it.message ?: "群组加载失败", Toast.LENGTH_SHORT).show()
            }
        // Runs after whichever branch fired, so the spinner is hidden on success and on failure
        // alike.
        activity.loading.visibility = View.GONE
    }
}
