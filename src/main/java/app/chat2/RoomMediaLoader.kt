/*
 * Fetches up to 120 items of one media type for a room and shows them in the room media screen's
 * list. The result replaces activity.messages and toggles the empty text, and the type picks the
 * layout and handler.
 */
package app.chat2

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionHandler
import com.cysara.xiuliao.R
import com.cysara.xiuliao.RoomMediaActivity

class RoomMediaLoader(private val activity: RoomMediaActivity) {
    suspend fun load() {
        activity.repository.getRoomMedia(activity.roomId, type = activity.mediaType, limit = 120)
            .onSuccess { page ->
                val recyclerView = activity.findViewById<RecyclerView>(R.id.messages)
                // The adapter below is built from activity.messages, so it must be assigned before
                // the adapter is created.
                activity.messages = page.items
                activity.findViewById<TextView>(R.id.emptyText).visibility = if (activity.messages.isEmpty()) View.VISIBLE else View.GONE
                // Types listed in mediaTypes get a 4-column grid handled by RealtimeEventHandler. Any
                // other type gets a single-column list handled by ActionHandler.
                if (activity.mediaType in activity.mediaTypes) {
                    recyclerView.layoutManager = GridLayoutManager(activity, 4)
                    recyclerView.adapter = ChatListAdapter(activity.messages, RealtimeEventHandler(5, activity))
                } else {
                    recyclerView.layoutManager = LinearLayoutManager(activity)
                    recyclerView.adapter = ChatListAdapter(activity.messages, ActionHandler(10, activity))
                }
            }.onFailure {
                // On failure the previous list and adapter stay as they were, and only a toast is
                // shown.
                Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
            }
    }
}
