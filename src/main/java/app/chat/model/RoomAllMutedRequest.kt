/*
 * Wraps one boolean flag, muted, as a room-wide request payload.
 */
package app.chat.model

data class RoomAllMutedRequest(
    val muted: Boolean
)
