/*
 * Holds one page of chat messages with its start and end tokens, paging flags and an optional
 * anchor event.
 */
package app.chat.model

data class MessagesPage(
    val messages: List<ChatMessage>,
    val start: String?,
    val end: String?,
    val hasMore: Boolean,
    val hasOlder: Boolean = hasMore,
    val hasNewer: Boolean = false,
    val anchorEventId: String? = null
)
