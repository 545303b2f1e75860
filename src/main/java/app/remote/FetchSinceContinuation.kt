/*
 * Suspend function that runs repository.fetchSince(null, 0L, null) and returns nothing.
 */
package app.remote

class FetchSinceContinuation(
    private val repository: ChatRepository,
) : suspend () -> Unit {
    override suspend operator fun invoke(): Unit = repository.fetchSince(null, 0L, null)
}
