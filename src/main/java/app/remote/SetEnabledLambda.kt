package app.remote

import app.chat.model.RoomAllMutedRequest

internal class SetEnabledLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val enabled: Boolean
) {
    suspend operator fun invoke() {
        // enabled is wrapped in RoomAllMutedRequest; roomId is passed separately.
        repository.api.updateRoomMuteAll(roomId, RoomAllMutedRequest(enabled))
    }
}
