/*
 * Carries a refresh token as the only field of a refresh request.
 */
package app.chat.model

data class RefreshRequest(val refreshToken: String)
