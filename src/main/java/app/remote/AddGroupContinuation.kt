/*
 * Suspend function that returns repository.addGroup(0L, null)'s Result unchanged.
 */
package app.remote

@JvmInline
value class AddGroupContinuation(
    private val repository: ChatRepository,
) : suspend () -> Result<Unit> {
    override suspend operator fun invoke(): Result<Unit> = repository.addGroup(0L, null)
}
