/*
 * Groups a room's title, direct flag, member count and members, with avatar, current user role,
 * mute flag and media summary left optional.
 */
package app.chat.model

data class RoomProfile(
    val roomId: String,
    val title: String?,
    val direct: Boolean,
    val memberCount: Int,
    val members: List<RoomProfileMember>,
    val avatarUrl: String? = null,
    val currentUserRole: String? = null,
    val allMuted: Boolean = false,
    val mediaSummary: RoomMediaSummary? = null
)
