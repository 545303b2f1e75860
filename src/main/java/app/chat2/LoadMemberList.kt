package app.chat2

import com.cysara.xiuliao.ChatActivity

suspend fun ChatActivity.loadMemberList() {
    repository.fetchUserById(roomId)
        .onSuccess { members ->
            memberList = members
            // The list was replaced, so the index restarts at 0.
            memberIndex = 0
            updatePinnedBar()
        }
}
