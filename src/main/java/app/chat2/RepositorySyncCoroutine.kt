package app.chat2

import com.cysara.xiuliao.IncomingCallActivity

suspend fun syncRepository(activity: IncomingCallActivity, sdpType: String) {
    // A blank callId skips the repository call, but the call still ends.
    if (activity.callId.isNotBlank()) {
        activity.repository.resetPassword(
            activity.callId,
            sdpType
        )
    }
    activity.endCall()
}
