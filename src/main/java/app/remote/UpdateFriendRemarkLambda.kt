package app.remote

import app.chat.model.RemarkRequest

internal class UpdateFriendRemarkLambda(
    private val repository: ChatRepository,
    private val userId: Long,
    private val remark: String
) {
    suspend operator fun invoke() {
        // The remark is trimmed first, so surrounding whitespace never reaches updateFriendRemark.
        repository.api.updateFriendRemark(userId, RemarkRequest(remark.trim()))
    }
}
