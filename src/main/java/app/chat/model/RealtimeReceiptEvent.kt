/*
 * Holds one receipt for an event in a room; receiptStatus may be null.
 */
package app.chat.model

data class RealtimeReceiptEvent(
    val roomId: String,
    val eventId: String,
    val reader: String,
    val receiptStatus: String?,
)
