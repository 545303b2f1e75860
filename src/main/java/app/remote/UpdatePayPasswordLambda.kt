package app.remote

import app.chat.model.SetPaymentPasswordRequest

internal class UpdatePayPasswordLambda(
    private val repository: ChatRepository,
    private val newPassword: String,
    private val oldPassword: String
) {
    /**
     * newPassword and oldPassword go into SetPaymentPasswordRequest in that order, unmodified.
     */
    suspend operator fun invoke() =
        repository.api.updatePaymentPassword(SetPaymentPasswordRequest(newPassword, oldPassword))
}
