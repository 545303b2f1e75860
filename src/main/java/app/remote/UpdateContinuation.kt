/*
 * Each run call invokes repository.markRead with null, 0L and null, ignoring any result.
 */
package app.remote

internal class UpdateContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.markRead(null, 0L, null)
    }
}
