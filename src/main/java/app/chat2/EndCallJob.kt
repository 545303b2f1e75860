package app.chat2

import com.cysara.xiuliao.IncomingCallActivity

internal suspend fun IncomingCallActivity.endCallJob(reason: String) {
    // With a blank call id the repository call is skipped, but finishCall still runs.
    if (callId.isNotBlank()) {
        repository
            .endCall(callId, reason)
    }
    finishCall()
}
