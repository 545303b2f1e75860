package app.remote

import app.chat.model.RemarkRequest

internal class SendTextAtTimeLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val timestamp: Long,
    private val text: String
) {
    suspend operator fun invoke() {
        // Only text is trimmed; roomId and timestamp pass through unchanged.
        repository.api.updateMemberRemark(roomId, timestamp, RemarkRequest(text.trim()))
    }
}
