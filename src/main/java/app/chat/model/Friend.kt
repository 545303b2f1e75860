package app.chat.model

/**
 * A friend or a friend request; id is the relation (or request) id, userId the user's own id.
 */
data class Friend(
    val id: Long,
    val userId: Long,
    val publicUserId: String? = null,
    val username: String,
    val matrixUserId: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val remark: String? = null,
    val accountCancelled: Boolean = false,
)
