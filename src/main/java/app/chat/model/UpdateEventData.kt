/*
 * Holds one update event's room, pts, message and identifiers; pts defaults to zero.
 */
package app.chat.model

data class UpdateEventData(
    val roomId: String?,
    val pts: Long = 0,
    val message: ChatMessage?,
    val eventId: String?,
    val clientMessageId: String? = null,
)
