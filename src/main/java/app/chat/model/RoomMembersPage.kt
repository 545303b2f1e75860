/*
 * One page of members with total, offset, limit (50 by default) and a hasMore flag.
 */
package app.chat.model

data class RoomMembersPage(
    val members: List<RoomProfileMember> = emptyList(),
    val total: Int = 0,
    val offset: Int = 0,
    val limit: Int = 50,
    val hasMore: Boolean = false,
)
