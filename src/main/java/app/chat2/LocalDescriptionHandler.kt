/*
 * Invoked with a locally created SessionDescription, this sets it as the peer connection's local
 * description. The observer passed along chains a CallSetupAction, with mode 0 choosing action 2
 * and every other mode choosing 3.
 */
package app.chat2

import app.sdp.CallSdpObserver
import com.cysara.xiuliao.IncomingCallActivity
import org.webrtc.SessionDescription

class LocalDescriptionHandler(
    val activity: IncomingCallActivity,
    val mode: Int
) : (SessionDescription) -> Unit {
    override fun invoke(description: SessionDescription) {
        when (mode) {
            0 -> {
                // The !! throws if peerConnection is null when invoked.
                activity.peerConnection!!.setLocalDescription(
                    CallSdpObserver(6, CallSetupAction(activity, 2), activity),
                    description
                )
            }
            else -> {
                activity.peerConnection!!.setLocalDescription(
                    CallSdpObserver(6, CallSetupAction(activity, 3), activity),
                    description
                )
            }
        }
    }
}
