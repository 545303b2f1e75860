package app.intent

import android.content.Context
import android.content.Intent
import app.chat.model.UserSummary
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.UserDetailActivity
import com.cysara.xiuliao.VideoPlayerActivity

/**
 * Intents for the chat, user-card and video screens, with the extras those screens read.
 */
object ChatIntents {

    /** Opens a room; unreadCount and firstUnreadEventId let the chat jump to the first unread. */
    fun chatIntent(
        context: Context,
        roomId: String,
        title: String?,
        unreadCount: Int,
        firstUnreadEventId: String?,
    ): Intent = Intent(context, ChatActivity::class.java)
        .putExtra(ChatActivity.EXTRA_ROOM_ID, roomId)
        .putExtra(ChatActivity.EXTRA_TITLE, title.orEmpty())
        .putExtra(ChatActivity.EXTRA_UNREAD_COUNT, unreadCount)
        .putExtra(ChatActivity.EXTRA_FIRST_UNREAD_EVENT_ID, firstUnreadEventId)

    /** The user card; groupRoomId and groupRemark are set when it is opened from a group. */
    fun userDetailIntent(
        context: Context,
        user: UserSummary,
        groupRoomId: String? = null,
        groupRemark: String? = null,
    ): Intent = Intent(context, UserDetailActivity::class.java)
        .putExtra("username", user.username)
        .putExtra("user_id", user.id)
        .putExtra("public_id", user.publicUserId)
        .putExtra("display_name", user.displayName)
        .putExtra("avatar_url", user.avatarUrl)
        .putExtra("privileged", user.privileged)
        .putExtra("group_room_id", groupRoomId.orEmpty())
        .putExtra("group_remark", groupRemark.orEmpty())

    /** Plays a video; sourceUrl is the remote address when url points at a downloaded copy. */
    fun videoIntent(
        context: Context,
        url: String,
        title: String?,
        roundVideo: Boolean,
        sourceUrl: String?,
    ): Intent = Intent(context, VideoPlayerActivity::class.java)
        .putExtra("video_url", url)
        .putExtra("video_title", title.orEmpty())
        .putExtra("round_video", roundVideo)
        .putExtra("video_source_url", sourceUrl.orEmpty())
}
