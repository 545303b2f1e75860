/*
 * Suspend function yielding repository.executeWithRetry(false, null) as its Result of a nullable
 * StageActivity.
 */
package app.remote

@JvmInline
value class ExecuteWithRetryContinuation(
    private val repository: ChatRepository,
) : suspend () -> Result<StageActivity?> {
    override suspend operator fun invoke(): Result<StageActivity?> = repository.executeWithRetry(false, null)
}
