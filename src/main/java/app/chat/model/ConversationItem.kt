/*
 * Describes one conversation row: text, unread count, avatar and status flags.
 */
package app.chat.model

/**
 * id, name, preview, time, unreadCount and avatarColor are required; other fields default to null,
 * false or zero.
 */
data class ConversationItem(
    val id: String,
    val name: String,
    val preview: String,
    val time: String,
    val unreadCount: Int,
    val firstUnreadEventId: String? = null,
    val avatarColor: Int,
    val avatarUrl: String? = null,
    val isGroup: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val accountCancelled: Boolean = false,
    /** 最后一条消息 ts */
    val lastMessageTs: Long = 0L,
    val lastEventId: String? = null,
)
