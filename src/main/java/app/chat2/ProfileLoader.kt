/*
 * Fills ProfileActivity's screen from the room that loadRoom returns, or shows the error message
 * in a toast if the load fails. On success the room is stored in roomProfile, and the title,
 * subtitle, group-only rows and media counts are set from it. The admin entry and mute state
 * appear only for group rooms when the current user is privileged. For direct rooms the peer's
 * user id is worked out. The avatar loads last through Coil, and its callbacks switch the
 * MotionLayout interaction on or off. load suspends for both repository calls.
 */
package app.chat2

import com.cysara.xiuliao.BuildConfig
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.motion.widget.MotionLayout
import coil.Coil
import coil.request.ImageRequest
import com.cysara.xiuliao.ProfileActivity
import com.cysara.xiuliao.R

class ProfileLoader(private val activity: ProfileActivity) {
    suspend fun load() {
        activity.repository.loadRoom(activity.roomId, true).fold(
            onSuccess = { room ->
                activity.roomProfile = room
                val title = room.title.orEmpty()
                activity.showProfileName(title.ifBlank { "聊天资料" })
                val subtitle = when {
                    // Group rooms show the member count. A direct room with any member whose
                    // accountCancelled is set shows that text, and otherwise it shows the
                    // recently-online text.
                    !room.direct -> "${room.memberCount} 位成员"
                    room.members.any { it.accountCancelled } -> "账号已销号"
                    else -> "近期在线"
                }
                activity.profileSubtitle?.text = subtitle
                activity.inviteRow.visibility = if (room.direct) View.GONE else View.VISIBLE
                val invite = activity.findViewById<View>(R.id.profileInviteRow)
                invite.visibility = if (room.direct) View.GONE else View.VISIBLE
                activity.findViewById<TextView>(R.id.profileRoomCountText).text = "${room.memberCount} 人"
                invite.setOnClickListener(ProfileClickHandler(activity, 7))
                activity.findViewById<View>(R.id.profileRoomStrip).visibility = if (room.direct) View.GONE else View.VISIBLE
                val adminEntry = activity.findViewById<View>(R.id.profileAdminEntry)
                val self = activity.repository.fetchCurrentUser().getOrNull()
                val adminRights = self?.privileged == true
                adminEntry.visibility = if (!room.direct && adminRights) View.VISIBLE else View.GONE
                if (!room.direct && adminRights) ProfileActivity.applyMuteState(activity, room.allMuted)
                activity.findViewById<View>(R.id.profileBlockEntry).visibility = if (!room.direct) View.VISIBLE else View.GONE
                room.mediaSummary?.let {
                    // These labels change only when mediaSummary is non-null; otherwise they keep
                    // their previous text.
                    activity.findViewById<TextView>(R.id.profileImagesCount).text = "${it.images} 张图片"
                    activity.findViewById<TextView>(R.id.profileVideosCount).text = "${it.videos} 个视频"
                    activity.findViewById<TextView>(R.id.profileFilesCount).text = "${it.files} 个文件"
                    activity.findViewById<TextView>(R.id.profileAudioCount).text = "${it.audio} 条语音消息"
                }
                if (room.direct) {
                    // If the current user id is missing or not numeric, selfId is null and any
                    // member with an id passes the filter.
                    val selfId = activity.repository.sessionStore.currentUserId()?.toString()?.toLongOrNull()
                    // Picks the first member with a non-null id that differs from selfId, or null
                    // if no member matches.
                    activity.peerUserId = room.members.firstOrNull { it.userId != null && it.userId != selfId }?.userId
                }
                val photoPath = room.avatarUrl
                val image = activity.findViewById<ImageView>(R.id.profileAvatarImage)
                val overlay = activity.findViewById<MotionLayout>(R.id.profileMotionLayout)
                if (photoPath.isNullOrBlank()) {
                    // INVISIBLE hides the image but keeps its layout space.
                    image.visibility = View.INVISIBLE
                    activity.setInteractionState(overlay, false)
                } else {
                    // Paths that start with "http" are used as they are; other paths have their
                    // leading slashes removed and are appended to API_BASE_URL, so "/a.png"
                    // becomes API_BASE_URL + "a.png".
                    val url = if (photoPath.startsWith("http")) photoPath else "${BuildConfig.API_BASE_URL}${photoPath.trimStart('/')}"
                    val loader = Coil.imageLoader(image.context)
                    val request = ImageRequest.Builder(image.context)
                    request.data(url)
                    request.target(image)
                    // Listener attached to the avatar image request: a loaded avatar turns the
                    // overlay interaction on, a failed one hides the image and turns it off.
                    request.listener(
                        onSuccess = { _, _ ->
                            image.visibility = View.VISIBLE
                            activity.setInteractionState(overlay, true)
                        },
                        onError = { _, _ ->
                            image.visibility = View.INVISIBLE
                            activity.setInteractionState(overlay, false)
                        },
                    )
                    // enqueue returns at once, and the image becomes visible only when the
                    // listener's onSuccess runs.
                    loader.enqueue(request.build())
                }
            },
            onFailure = { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
        )
    }
}
