/*
 * Starts an outgoing call using the callee and room from the intent, the call type, the offer and
 * the Base64 public key. On success it stores the call id, shows a waiting status and sends any
 * ICE candidates queued before that id existed. On failure it shows a toast and ends the call.
 */
package app.chat2

import android.util.Base64
import android.widget.Toast
import com.cysara.xiuliao.IncomingCallActivity

class StartCallTask(
    private val activity: IncomingCallActivity,
    private val offer: String,
) {

    suspend fun start() {
        // Missing extras become 0 and an empty room id, and are passed on unchecked.
        val calleeId = activity.intent.getLongExtra("callee_id", 0L)
        val roomId = activity.intent.getStringExtra("room_id").orEmpty()
        activity.repository.startCall(
            calleeId,
            roomId,
            activity.callType,
            offer,
            Base64.encodeToString(
                activity.keyPair.public.encoded,
                Base64.NO_WRAP
            )
        ).onSuccess { session ->
            activity.callId = session.callId
            activity.showStatus("等待对方接听")
            // 会话创建前缓存的 ICE 候选，补发到新会话。
            activity.pendingLocalCandidates.toList().also { activity.pendingLocalCandidates.clear() }.forEach { candidate ->
                activity.repository.sendCallCandidate(
                    activity.callId,
                    candidate.sdpMid,
                    candidate.sdpMLineIndex,
                    candidate.sdp
                )
            }
        }.onFailure {
            Toast.makeText(activity, it.message ?: "发起通话失败", Toast.LENGTH_SHORT).show()
            activity.endCall("connect_failed")
        }
    }
}
