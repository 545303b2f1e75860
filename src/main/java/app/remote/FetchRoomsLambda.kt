/*
 * Loads the room list from the API, saves it into the message store, then returns that list.
 */
package app.remote

import app.chat.model.RoomSummary

class FetchRoomsLambda(
    private val repository: ChatRepository,
) : suspend () -> List<RoomSummary> {
    override suspend fun invoke(): List<RoomSummary> {
        // If getRooms throws, saveRooms is never reached and the exception propagates.
        return repository.api.getRooms().also {
            repository.messageStore.saveRooms(it)
        }
    }
}
