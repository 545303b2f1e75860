/*
 * Value holder pairing a room id with its display name, optional avatar URL and color.
 */
package app.chat2

data class ForwardTarget(
    val roomId: String,
    val name: String,
    val avatarUrl: String?,
    val avatarColor: Int,
)
