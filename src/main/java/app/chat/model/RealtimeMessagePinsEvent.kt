/*
 * Holds a room id together with its pinned message items, compared by value.
 */
package app.chat.model

data class RealtimeMessagePinsEvent(
    val roomId: String,
    val pins: List<PinnedMessageItem>,
)
