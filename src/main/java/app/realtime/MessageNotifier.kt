/*
 * Builds and posts one messaging-style notification for a chat message in a given room. It chooses
 * a title, builds a tap intent into that chat, draws a letter avatar, and picks a sound or silent
 * channel from a stored preference. The room id's hash serves as both the PendingIntent request
 * code and the notification id, so a new message in a room replaces that room's previous
 * notification. notify suspends because it may load the room list.
 */
package app.realtime

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.chat.model.ChatMessage
import app.intent.ChatIntents
import app.remote.ChatRepository
import com.cysara.xiuliao.R

class MessageNotifier(
    private val message: ChatMessage,
    private val context: Context,
    private val roomId: String,
    private val content: String?
) {

    suspend fun notify() {
        // 发送者名为空、与 sender 相同、像长 ID 串或形如 "@user:server" 时不使用
        val senderName = message.senderName?.takeIf { name ->
            !name.isBlank() && name != message.sender &&
                !(name.length >= 16 && name.all { it.isLetterOrDigit() || it == '-' || it == '_' }) &&
                !(name.startsWith("@") && name.contains(':'))
        }
        // 无可用发送者名时，取房间标题或名称
        val roomTitle = if (senderName != null) null else {
            // The room list is fetched only when no usable sender name exists. A failed fetch or a
            // missing room yields null and falls through to the fixed title.
            val room = ChatRepository(context).getRooms().getOrNull()?.firstOrNull { it.roomId == roomId }
            room?.title?.takeIf { !it.isBlank() } ?: room?.name?.takeIf { !it.isBlank() }
        }
        // roomTitle is non-null only when senderName is null, so the title is whichever of the two
        // exists, else the fixed fallback string.
        val title = roomTitle ?: senderName ?: "\u65B0\u6D88\u606F"
        val senderId = message.senderUserId ?: message.sender
        val ts = message.timestamp ?: System.currentTimeMillis()

        // ── 点击进入对应聊天 ──────────────────────────────────────
        val intent = ChatIntents.chatIntent(context, roomId, title, 0, null).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using roomId.hashCode() as the request code gives each room its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val pendingIntent = PendingIntent.getActivity(
            context, roomId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // ── 头像 ────────────────────────────────────────────────
        val avatarLarge = NotificationHelper.createAvatarBitmap(title)

        // The same Person is the conversation user and the message sender, keyed by user id with
        // sender as the fallback.
        val person = Person.Builder()
            .setName(title)
            .setIcon(IconCompat.createWithBitmap(avatarLarge))
            .setKey(senderId)
            .build()

        // ── 检查声音偏好 ──────────────────────────────────────────
        val soundEnabled = context.getSharedPreferences("im_me_prefs", Context.MODE_PRIVATE)
            .getBoolean("notify_sound", true)

        // ── 构建通知 ──────────────────────────────────────────────
        val channelId = if (soundEnabled) NotificationHelper.CHANNEL_ID else NotificationHelper.CHANNEL_ID_SILENT
        // Priority and setSilent mirror the channel choice, because devices older than API 26
        // ignore channels.
        val builder = NotificationCompat.Builder(context, channelId)
            // 通知小图标资源
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setPriority(if (soundEnabled) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
            .setSilent(!soundEnabled)
            .setLargeIcon(NotificationHelper.createAvatarBitmap(title))
            .setStyle(
                NotificationCompat.MessagingStyle(person)
                    .setConversationTitle(title)
                    .addMessage(content, ts, person)
            )

        val notification = builder.build()

        try {
            // A SecurityException is swallowed, so if posting is not permitted the notification is
            // dropped without error.
            NotificationManagerCompat.from(context).notify(roomId.hashCode(), notification)
        } catch (_: SecurityException) {
        }
    }
}
