package app.remote

import app.chat.model.RemarkRequest

internal class SendTrimmedTextLambda(
    private val repository: ChatRepository,
    private val timeoutMillis: Long,
    private val text: String
) {
    suspend operator fun invoke() {
        // Text is trimmed first, so surrounding whitespace never reaches updateFriendRemark.
        repository.api.updateFriendRemark(timeoutMillis, RemarkRequest(text.trim()))
    }
}
