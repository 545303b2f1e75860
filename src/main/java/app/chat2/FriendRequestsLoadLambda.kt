package app.chat2

import android.view.View
import android.widget.Toast
import app.chat.model.Friend
import com.cysara.xiuliao.FriendRequestsActivity

/**
 * FriendRequests — loads the request list, showing the progress bar while it runs.
 */
internal suspend fun FriendRequestsActivity.loadFriendRequests() {
    progressBar.visibility = View.VISIBLE
    repository.getFriendRequests().onSuccess { requests ->
        // The adapter keeps its request rows in listener (its mode-2 list).
        @Suppress("UNCHECKED_CAST")
        val items = adapter.listener as ArrayList<Friend>
        items.clear()
        items.addAll(requests)
        adapter.notifyDataSetChanged()
        emptyText.visibility = if (requests.isEmpty()) View.VISIBLE else View.GONE
    }.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
    // This runs after both outcomes, so the progress bar always hides; the empty text only changes
    // on success.
    progressBar.visibility = View.GONE
}
