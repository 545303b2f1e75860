/*
 * Each run call invokes repository.delayFor with 0L, ignoring any returned value.
 */
package app.remote

internal class ZeroIdContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.delayFor(0L)
    }
}
