/*
 * Each run call invokes repository.setMuted with null and false, ignoring any result.
 */
package app.remote

internal class EnsureContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.setMuted(null, false)
    }
}
