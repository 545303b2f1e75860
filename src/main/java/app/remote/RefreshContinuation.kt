/*
 * Each run call invokes repository.fetchPrivacySettings once, ignoring any returned value.
 */
package app.remote

internal class RefreshContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.fetchPrivacySettings()
    }
}
