/*
 * When invoked, sends answer and calleeKey as a CallAnswerRequest for callId through the
 * repository's API, returning nothing.
 */
package app.remote

import app.chat.model.CallAnswerRequest

class AnswerCallLambda(
    private val repository: ChatRepository,
    private val callId: String,
    private val answer: String,
    private val calleeKey: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.api.answerCall(callId, CallAnswerRequest(answer, calleeKey))
    }
}
