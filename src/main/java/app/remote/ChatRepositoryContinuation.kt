/*
 * Each run call invokes repository.getSelfProfile once, ignoring any returned value.
 */
package app.remote

internal class ChatRepositoryContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.getSelfProfile()
    }
}
