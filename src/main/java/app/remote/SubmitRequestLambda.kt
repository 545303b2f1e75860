package app.remote

import app.chat.model.CallAnswerRequest

class SubmitRequestLambda(
    private val repository: ChatRepository,
    private val account: String,
    private val requestFirst: String,
    private val requestSecond: String,
) : suspend () -> Unit {
    /**
     * Exceptions from answerCall propagate to the caller; nothing is caught here.
     */
    override suspend fun invoke() {
        repository.api.answerCall(account, CallAnswerRequest(requestFirst, requestSecond))
    }
}
