/*
 * Refreshes the rooms and sets the chat title from the current room, leaving the title unchanged
 * if the room or a usable name is missing.
 */
package app.chat2

import com.cysara.xiuliao.ChatActivity

suspend fun refreshRoomTitle(activity: ChatActivity) {
    activity.repository.fetchAndSaveRooms()
        .onSuccess { rooms ->
            val room = rooms.find { it.roomId == activity.roomId } ?: return
            // A title containing "!" is skipped, and the last fallback turns "@bob:host" into
            // "bob".
            val name = room.title?.takeIf { it.isNotBlank() && !it.contains("!") }
                ?: room.name?.takeIf { it.isNotBlank() }
                ?: room.otherMemberId?.substringAfter("@")?.substringBefore(":")
                ?: return
            activity.updateTitle(name)
        }
}
