package app.chat2

import com.cysara.xiuliao.IncomingCallActivity

internal suspend fun IncomingCallActivity.endCallJob(roomId: String) {
    // With a blank peer the repository call is skipped, but finishCall still runs.
    if (peerId.isNotBlank()) {
        repository
            .createDirectRoom(peerId, roomId)
    }
    finishCall()
}
