/*
 * Holds a joined list of strings, which is empty unless one is supplied.
 */
package app.chat.model

data class RoomMembersLookupResponse(
    val joined: List<String> = emptyList(),
)
