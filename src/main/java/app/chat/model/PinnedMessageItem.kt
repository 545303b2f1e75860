/*
 * Describes one pinned message by event, room and sender; its content fields may be null.
 */
package app.chat.model

data class PinnedMessageItem(
    val eventId: String,
    val roomId: String,
    val sender: String,
    val body: String?,
    val msgtype: String?,
    val mediaUrl: String?,
    val timestamp: Long?
)
