package app.chat2

import com.cysara.xiuliao.IncomingCallActivity

suspend fun hangUpCall(activity: IncomingCallActivity, reason: String) {
    // A blank callId skips the repository call, but the call still ends. The end has been sent
    // here, so the screen only finishes.
    if (activity.callId.isNotBlank()) {
        activity.repository.endCall(
            activity.callId,
            reason
        )
    }
    activity.finishCall()
}
