/*
 * Loads the user's rooms through the repository and offers them in a pick-list dialog for sharing,
 * or shows a toast when the list is empty or loading fails.
 */
package app.chat2

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cysara.xiuliao.UserDetailActivity

internal suspend fun UserDetailActivity.shareSessions() {
    repository.fetchAndSaveRooms().onSuccess { rooms ->
        if (rooms.isEmpty()) {
            Toast.makeText(this@shareSessions, "暂无可分享的会话", Toast.LENGTH_SHORT).show()
        } else {
            val builder = AlertDialog.Builder(this@shareSessions).setTitle("选择会话")
            // Each label falls back from title to name to roomId. Labels keep the order of rooms,
            // so a clicked index maps to the same room in the list passed to the dispatcher.
            val labels = rooms.map { it.title ?: it.name ?: it.roomId }.toTypedArray()
            builder.setItems(labels, DialogClickDispatcher(6, this@shareSessions, rooms))
            builder.setNegativeButton("取消", null)
            builder.show()
        }
    }.onFailure { e ->
        Toast.makeText(this@shareSessions, e.message ?: "加载会话失败", Toast.LENGTH_SHORT).show()
    }
}
