package app.remote

import app.chat.model.AddFriendRequest

internal class SendContactCardLambda(
    private val repository: ChatRepository,
    private val contactId: String,
    private val contactCard: Boolean
) {
    suspend operator fun invoke() =
        repository.api.addFriend(AddFriendRequest(contactId), if (contactCard) "contact-card" else null)
}
