/*
 * Each run call invokes repository.fetchDirectRooms once, ignoring any returned value.
 */
package app.remote

internal class ReadContinuation(private val repository: ChatRepository) {
    suspend fun run() {
        repository.fetchDirectRooms()
    }
}
