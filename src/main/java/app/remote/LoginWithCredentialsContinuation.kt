/*
 * Suspend function returning repository.loginWithCredentials called with three nulls, passing its
 * Result through.
 */
package app.remote

import app.chat.model.LoginResponse

class LoginWithCredentialsContinuation(
    private val repository: ChatRepository,
) : suspend () -> Result<LoginResponse> {
    override suspend fun invoke(): Result<LoginResponse> =
        repository.loginWithCredentials(null, null, null)
}
