package app.chat.model

/**
 * Marks a room read up to eventId.
 */
data class MarkReadRequest(val eventId: String)
