/*
 * Invoking the object sends a friend request for target, passing "contact-card" as the second
 * argument when contactCard is set, otherwise null.
 */
package app.remote

import app.chat.model.AddFriendRequest

internal class AddFriendLambda(
    private val repository: ChatRepository,
    private val target: String,
    private val contactCard: Boolean
) {
    suspend operator fun invoke() =
        repository.api.addFriend(AddFriendRequest(target), if (contactCard) "contact-card" else null)
}
