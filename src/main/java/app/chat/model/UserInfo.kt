/*
 * Holds a user's profile, where only id, username and matrixUserId are always required.
 */
package app.chat.model

data class UserInfo(
    val id: Long,
    val publicUserId: String? = null,
    val username: String,
    val matrixUserId: String,
    val homeServer: String?,
    val displayName: String?,
    val avatarUrl: String? = null,
    val admin: Boolean? = null,
    val privileged: Boolean? = null
)
