/*
 * Suspend function returning repository.fetchRoomMembers(null)'s Result of room members unchanged.
 */
package app.remote

class FetchRoomMembersContinuation(
    private val repository: ChatRepository,
) : suspend () -> Result<List<RoomMember>> {
    override suspend fun invoke(): Result<List<RoomMember>> = repository.fetchRoomMembers(null)
}
