/*
 * Refreshes the room list through the repository and configures the chat screen from the entry
 * whose roomId matches; nothing changes if the fetch fails. From that summary it sets calleeId,
 * isGroup, the pending mention target and the title, then updates the message adapter. Group rooms
 * also load the room profile, which supplies the avatar, muted state, member count and the names
 * used for mentions. Direct or unmatched rooms are shown as unmuted. The red-packet and call
 * buttons are refreshed last, after the flags above are set.
 */
package app.chat2

import android.widget.ImageButton
import androidx.core.view.isVisible
import app.chat.model.RoomSummary
import coil.imageLoader
import coil.request.ImageRequest
import com.cysara.xiuliao.BuildConfig
import com.cysara.xiuliao.ChatActivity

suspend fun ChatActivity.loadChatRoom(callButton: ImageButton) {
    repository.fetchAndSaveRooms().onSuccess { rooms ->
        val room: RoomSummary? = rooms.firstOrNull { it.roomId == roomId }
        calleeId = room?.otherMemberUserId
        isGroup = room?.direct == false

        // A mention target is kept only when the room is mentioned and has unread messages, unless
        // this is the first load, the jump is not forced and the list is already at the bottom.
        // For example, a first load at the bottom gives null.
        mentionEventId = room?.latestMentionEventId?.takeIf {
            room?.mentioned == true && (room?.unreadCount ?: 0) > 0 &&
                    (!isFirstLoad || forceMention || !isAtBottom())
        }

        room?.let { summary ->
            val name = summary.title?.takeUnless {
                it.isBlank() || it.startsWith("!")
            } ?: summary.name?.takeUnless { it.isBlank() }
            name?.let(::updateTitle)
        }

        updateLatestButton()

        // adapter is lateinit and may not be set up yet
        val loadedAdapter = try {
            adapter
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        loadedAdapter?.apply {
            // Sender names are shown only in group rooms.
            showSenderName = isGroup
            notifyDataSetChanged()
        }

        if (isGroup) {
            repository.loadRoom(roomId, false).onSuccess { profile ->
                roomSettings = profile
                val avatarUrl = profile.avatarUrl?.takeIf { it.isNotBlank() }
                // Exactly one of the image and the fallback button is visible.
                chatProfileImage.isVisible = avatarUrl != null
                chatProfileButton.isVisible = avatarUrl == null
                avatarUrl?.let { raw ->
                    val absoluteUrl = if (raw.startsWith("http")) {
                        raw
                    } else {
                        BuildConfig.API_BASE_URL.trimEnd('/') + "/" + raw.trimStart('/')
                    }
                    chatProfileImage.context.imageLoader.enqueue(
                        ImageRequest.Builder(chatProfileImage.context)
                            .data(absoluteUrl)
                            .target(chatProfileImage)
                            .build()
                    )
                }
                updateMutedState(profile.allMuted)
                chatMemberCountText.text = "${profile.memberCount} 位成员"
                chatMemberCountText.isVisible = true
                chatMemberCountText.setOnClickListener(ChatActionListener(this, 17))
                loadedAdapter?.apply {
                    // Both display names and usernames are collected, null values are dropped and
                    // toSet removes duplicates.
                    mentionNames = profile.members
                        .flatMap { member -> listOfNotNull(member.displayName, member.username) }
                        .toSet()
                    notifyDataSetChanged()
                }
            }
        }
        if (!isGroup) {
            updateMutedState(false)
        }
        updateRedPacketButton()
        // The call button appears only for direct rooms whose other member is known.
        callButton.isVisible = room?.direct == true && calleeId != null
    }
}
