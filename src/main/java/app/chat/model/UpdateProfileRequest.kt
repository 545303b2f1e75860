/*
 * Pairs a new display name with an avatar URL, both required.
 */
package app.chat.model

data class UpdateProfileRequest(
    val displayName: String,
    val avatarUrl: String
)
