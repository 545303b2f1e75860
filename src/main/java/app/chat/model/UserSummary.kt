/*
 * Holds a compact user record without homeServer or admin.
 */
package app.chat.model

data class UserSummary(
    val id: Long,
    val publicUserId: String? = null,
    val username: String,
    val matrixUserId: String,
    val displayName: String?,
    val avatarUrl: String? = null,
    val privileged: Boolean = false
)
