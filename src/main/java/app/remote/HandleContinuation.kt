/*
 * Each run call invokes repository.loadSettings once, ignoring any returned value.
 */
package app.remote

internal class HandleContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.loadSettings()
    }
}
