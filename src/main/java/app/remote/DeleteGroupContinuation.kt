/*
 * Suspend function that returns repository.deleteGroup called with two nulls, passing its Result
 * through.
 */
package app.remote

@JvmInline
value class DeleteGroupContinuation(
    private val repository: ChatRepository,
) : suspend () -> Result<Unit> {
    override suspend operator fun invoke(): Result<Unit> = repository.deleteGroup(
        null, null,
    )
}
