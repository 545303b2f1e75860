/*
 * Logs in with the stored credentials and device id, optionally with an OTP, then records the
 * session and runs post-login work.
 */
package app.remote

import app.chat.model.LoginResponse
import app.chat.model.SessionRequest

class LoginLambda(
    private val repository: ChatRepository,
    private val account: String,
    private val password: String,
    private val deviceId: String,
    private val otp: String?,
) : suspend () -> LoginResponse {
    override suspend fun invoke(): LoginResponse {
        val response = repository.api.login(
            SessionRequest(
                account = account,
                password = password,
                deviceId = deviceId,
                otp = otp
            )
        )
        // storeSession runs before afterLogin; if either throws, the response is not returned and
        // the exception reaches the caller.
        repository.storeSession(response)
        repository.afterLogin()
        return response
    }
}
