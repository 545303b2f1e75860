/*
 * Pairs an event name with its UpdateEventData payload.
 */
package app.chat.model

data class UpdateEvent(
    val eventName: String,
    val data: UpdateEventData,
)
