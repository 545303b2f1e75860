/*
 * Invoking the object returns repository.api.getFriends() directly, with no extra handling.
 */
package app.remote

internal class FetchFriendsLambda(private val repository: ChatRepository) {
    suspend operator fun invoke() = repository.api.getFriends()
}
