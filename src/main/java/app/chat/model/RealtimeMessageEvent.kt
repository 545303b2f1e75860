/*
 * Pairs a realtime chat message with the id of its room.
 */
package app.chat.model

data class RealtimeMessageEvent(
    val roomId: String,
    val message: ChatMessage
)
