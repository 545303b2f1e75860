package app.chat2

import android.widget.Toast
import com.cysara.xiuliao.FriendRequestsActivity
import com.cysara.xiuliao.R

/**
 * FriendRequests — accepts a friend request, shows a toast and reloads the list.
 */
internal suspend fun FriendRequestsActivity.acceptFriend(userId: Long) {
    // The list reloads only on success; on failure the exception message is shown.
    repository.acceptFriendRequest(userId).onSuccess {
        Toast.makeText(this, R.string.friend_request_friend_accepted, Toast.LENGTH_SHORT).show()
        loadRequests()
    }.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
}
