/*
 * Suspend function that returns repository.syncAll()'s Result unchanged.
 */
package app.remote

@JvmInline
value class SyncAllContinuation(
    private val repository: ChatRepository,
) : suspend () -> Result<Unit> {
    override suspend operator fun invoke(): Result<Unit> = repository.syncAll()
}
