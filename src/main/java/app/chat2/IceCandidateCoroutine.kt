/*
 * Sends an ICE candidate's sdpMid, sdpMLineIndex and sdp text to the repository under the
 * activity's current callId.
 */
package app.chat2

import com.cysara.xiuliao.IncomingCallActivity
import org.webrtc.IceCandidate

suspend fun addIceCandidate(activity: IncomingCallActivity, candidate: IceCandidate) {
    activity.repository
        .sendCallCandidate(
            activity.callId,
            candidate.sdpMid,
            candidate.sdpMLineIndex,
            candidate.sdp
        )
}
