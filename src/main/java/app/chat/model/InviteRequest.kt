package app.chat.model

/**
 * Usernames to invite into a room.
 */
data class InviteRequest(val members: List<String>)
