package app.chat.model

/**
 * The session the server issues on login and registration; user may be absent.
 */
data class LoginResponse(
    val token: String,
    val refreshToken: String?,
    val userId: Long,
    val username: String,
    val matrixUserId: String,
    val user: UserInfo? = null,
)
