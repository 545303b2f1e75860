package app.remote

import app.chat.model.SetPaymentPasswordRequest

internal class PutKeyValueLambda(
    private val repository: ChatRepository,
    private val key: String,
    private val value: String
) {
    /**
     * key and value go into SetPaymentPasswordRequest in that order, unmodified.
     */
    suspend operator fun invoke() =
        repository.api.updatePaymentPassword(SetPaymentPasswordRequest(key, value))
}
