/*
 * Wraps a list of identity strings, sent together as one lookup.
 */
package app.chat.model

data class RoomMembersLookupRequest(
    val identities: List<String>,
)
