/*
 * Each run call invokes repository.updateDisplayName with two null arguments, ignoring any result.
 */
package app.remote

internal class SyncContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.updateDisplayName(null, null)
    }
}
