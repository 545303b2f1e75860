/*
 * Pairs a user id with an optional group remark, defaulting to 0 and null.
 */
package app.chat.model

data class RoomMemberRemarkResponse(
    val userId: Long = 0,
    val groupRemark: String? = null,
)
