/*
 * Holds a new token, plus a refreshToken that is null when omitted.
 */
package app.chat.model

data class RefreshResponse(
    val token: String,
    val refreshToken: String? = null
)
