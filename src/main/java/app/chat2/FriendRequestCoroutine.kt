/*
 * Sends a friend request for userId through the repository and shows a toast with the outcome. A
 * success toast names the requested id; a failure shows the error's message, or a fixed fallback
 * text when it has none.
 */
package app.chat2

import android.widget.Toast
import com.cysara.xiuliao.MainActivity
import kotlinx.coroutines.CoroutineScope

class FriendRequestCoroutine(
    private val activity: MainActivity,
    private val userId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = activity.repository.addFriend(userId, false)
        if (result.isSuccess) {
            Toast.makeText(activity, "已发送好友申请：$userId", Toast.LENGTH_SHORT).show()
        }
        // A Result either succeeds or holds an exception, so at most one of the two toasts
        // appears.
        result.exceptionOrNull()?.let { error ->
            Toast.makeText(activity, error.message ?: "添加好友失败", Toast.LENGTH_SHORT).show()
        }
    }
}
