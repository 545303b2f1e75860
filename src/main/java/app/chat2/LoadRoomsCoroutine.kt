/*
 * Loads the room list and fills the forward picker's adapter with one target per room that is
 * neither the excluded room nor archived. Either way the progress bar is hidden. On failure a
 * toast is shown and the activity finishes.
 */
package app.chat2

import android.view.View
import android.widget.Toast
import app.chat3.ChatUtils
import com.cysara.xiuliao.ForwardPickerActivity

/**
 * excludedRoomId is a room id that is left out of the forward targets, along with archived rooms.
 */
internal suspend fun loadRooms(activity: ForwardPickerActivity, excludedRoomId: String) {
    val result = activity.repository.getRooms()
    result.onSuccess { rooms ->
        activity.progressBar.visibility = View.GONE
        val filteredRooms = rooms.filter { room -> room.roomId != excludedRoomId && !room.archived }
        activity.statusText.visibility = if (filteredRooms.isEmpty()) View.VISIBLE else View.GONE
        // The title falls back in order: a non-blank title not starting with "!", then a non-blank
        // name, then the other member id between "@" and ":" ("@bob:host" gives "bob"), then a
        // fixed label chosen by room.direct.
        val forwardTargets = filteredRooms.map { room ->
            val title = room.title?.takeIf { it.isNotBlank() && !it.startsWith("!") }
                ?: room.name?.takeIf { it.isNotBlank() }
                ?: room.otherMemberId?.substringAfter("@")?.substringBefore(":")
                ?: if (room.direct) "私聊" else "群聊"
            ForwardTarget(
                room.roomId,
                title,
                room.avatarUrl,
                ChatUtils.pickAvatarColor(title)
            )
        }
        val adapter = activity.adapter
        adapter.items.clear()
        adapter.items.addAll(forwardTargets)
        adapter.notifyDataSetChanged()
    }
    result.onFailure {
        activity.progressBar.visibility = View.GONE
        Toast.makeText(activity, it.message ?: "无法加载会话列表", Toast.LENGTH_SHORT).show()
        activity.finish()
    }
}
