package app.remote

import app.chat.model.Room

class FetchListLambda(
    private val repository: ChatRepository,
) : suspend () -> List<Room> {
    override suspend fun invoke(): List<Room> {
        // Rooms are saved locally only after listRooms returns; a thrown error skips saving.
        return repository.api.listRooms().also {
            repository.store.saveRooms(it)
        }
    }
}
