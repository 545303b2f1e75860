package app.remote

import app.chat.model.RoomAllMutedRequest

internal class SetAllMutedLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val muted: Boolean
) {
    suspend operator fun invoke() {
        // muted is wrapped in RoomAllMutedRequest; roomId is passed separately.
        repository.api.updateRoomMuteAll(roomId, RoomAllMutedRequest(muted))
    }
}
