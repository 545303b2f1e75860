package app.remote

internal class AcceptFriendRequestLambda(
    private val repository: ChatRepository,
    private val requestId: Long
) {
    /**
     * requestId is forwarded unchanged and the acceptFriendRequest response is returned.
     */
    suspend operator fun invoke() = repository.api.acceptFriendRequest(requestId)
}
