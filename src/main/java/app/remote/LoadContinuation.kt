/*
 * Each run call invokes repository.changePassword with three null arguments, ignoring any result.
 */
package app.remote

internal class LoadContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.changePassword(null, null, null)
    }
}
