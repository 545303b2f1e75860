/*
 * Refreshes the privileged flag, counting a failed user fetch as false, then reapplies the room's
 * all-muted state and the red-packet button.
 */
package app.chat2

import com.cysara.xiuliao.ChatActivity

internal class ChatMuteStateLoader(private val activity: ChatActivity) {
    suspend fun load() {
        val info = activity.repository.fetchCurrentUser().getOrNull()
        activity.privileged = info?.privileged == true
        activity.roomSettings?.let { activity.updateMutedState(it.allMuted) }
        activity.updateRedPacketButton()
    }
}
