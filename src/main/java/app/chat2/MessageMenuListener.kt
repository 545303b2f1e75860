/*
 * Handles a choice from a message's menu or confirmation dialog by the mode fixed at construction,
 * not by which button was pressed. Mode 0 deletes locally, mode 1 asks for confirmation through a
 * mode-2 listener, and any other mode revokes the message for everyone.
 */
package app.chat2

import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.chat.model.ChatMessage
import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.launch

/**
 * Per-message menu action. [mode]:
 * 0 = remove from this device, 1 = ask before deleting for everyone, 2 = delete for everyone.
 */
class MessageMenuListener(
    val activity: ChatActivity,
    val message: ChatMessage,
    val mode: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                val repository = activity.repository
                val roomId = activity.roomId
                val eventId = message.eventId
                // Store failures are caught and shown as a toast; the row leaves the chat list
                // only after the store delete succeeds.
                val result = runCatching { repository.messageStore.deleteMessage(roomId, eventId) }
                result.onSuccess {
                    activity.adapter.removeMessage(message.eventId)
                    Toast.makeText(activity, "已从此移动端删除", Toast.LENGTH_SHORT).show()
                }.onFailure { error ->
                    Toast.makeText(activity, error.message ?: "", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val builder = AlertDialog.Builder(activity).setTitle("")
                builder.setMessage("所有人的客户端都将删除此消息，确定继续？")
                builder.setNegativeButton("取消", null)
                builder.setPositiveButton("", MessageMenuListener(activity, message, 2))
                builder.show()
            }
            else -> activity.lifecycleScope.launch {
                activity.revokeMyMessage(message)
            }
        }
    }
}
