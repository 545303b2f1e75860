package app.remote

internal class FetchByIdLambda(
    private val repository: ChatRepository,
    private val id: Long
) {
    /**
     * id is forwarded unchanged and the acceptFriendRequest response is returned.
     */
    suspend operator fun invoke() = repository.api.acceptFriendRequest(id)
}
