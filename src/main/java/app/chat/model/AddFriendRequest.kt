/*
 * Wraps one target string as the payload for adding a friend.
 */
package app.chat.model

data class AddFriendRequest(
    val target: String
)
