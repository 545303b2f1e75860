package app.chat.model

/**
 * Login credentials; otp is the dynamic code, sent only once the server asks for it.
 */
data class SessionRequest(
    val account: String,
    val password: String,
    val deviceId: String,
    val otp: String? = null,
)
