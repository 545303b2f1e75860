/*
 * Reports a deleted message by room and event id, with an optional client message id.
 */
package app.chat.model

data class RealtimeMessageDeletedEvent(
    val roomId: String,
    val eventId: String,
    val clientMessageId: String? = null
)
