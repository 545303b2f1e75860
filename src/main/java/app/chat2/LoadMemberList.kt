package app.chat2

import com.cysara.xiuliao.ChatActivity

suspend fun ChatActivity.loadMemberList() {
    repository.getPinnedMessages(roomId)
        .onSuccess { members ->
            pinnedMessages = members
            // The list was replaced, so the index restarts at 0.
            pinnedIndex = 0
            updatePinnedBar()
        }
}
