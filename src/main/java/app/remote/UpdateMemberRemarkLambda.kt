package app.remote

import app.chat.model.RemarkRequest

internal class UpdateMemberRemarkLambda(
    private val repository: ChatRepository,
    private val roomId: String,
    private val userId: Long,
    private val remark: String
) {
    suspend operator fun invoke() {
        // Only the remark is trimmed; roomId and userId pass through unchanged.
        repository.api.updateMemberRemark(roomId, userId, RemarkRequest(remark.trim()))
    }
}
