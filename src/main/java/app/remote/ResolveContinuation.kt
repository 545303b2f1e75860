/*
 * Each run call invokes repository.setPresence with null and false, ignoring any result.
 */
package app.remote

internal class ResolveContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.setPresence(null, false)
    }
}
