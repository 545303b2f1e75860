/*
 * Invoking the object returns repository.api.getFriendRequests() directly, with no extra handling.
 */
package app.remote

internal class FetchFriendRequestsLambda(private val repository: ChatRepository) {
    suspend operator fun invoke() = repository.api.getFriendRequests()
}
