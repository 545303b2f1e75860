/*
 * Runs one call-setup step on IncomingCallActivity, chosen by the action code, and returns its
 * result. Codes 0 to 3 change call state and return Unit. Code 4 returns the "outgoing" extra, and
 * every other code returns the "call_type" extra.
 */
package app.chat2

import android.view.View
import app.sdp.CallSdpObserver
import com.cysara.xiuliao.IncomingCallActivity
import com.cysara.xiuliao.R
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

class CallSetupAction(private val activity: IncomingCallActivity, private val action: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (action) {
            0 -> {
                activity.callAccepted = true
                activity.prepareCall()
                // prepareCall must run first so that peerConnection is set; the !! throws if it is
                // still null.
                activity.peerConnection!!.createAnswer(CallSdpObserver(5, LocalDescriptionHandler(activity, 0), activity), MediaConstraints())
                Unit
            }
            1 -> {
                activity.stopRinging()
                activity.callAccepted = true
                activity.prepareCall()
                activity.showStatus("正在建立安全连接…")
                Unit
            }
            2 -> {
                // A null peerConnection is not COMPLETE, so it takes the retry branch as well.
                if (activity.peerConnection?.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                    activity.establishSecureConnection()
                } else {
                    // Until ICE gathering completes, this schedules IncomingCallRunnable(0) 1200
                    // ms later on the callBanner view.
                    activity.findViewById<View>(R.id.callBanner).postDelayed(IncomingCallRunnable(activity, 0), 1200)
                }
                Unit
            }
            3 -> {
                if (activity.peerConnection?.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                    activity.sendOffer()
                } else {
                    // Same wait as code 2, but with runnable code 1.
                    activity.findViewById<View>(R.id.callBanner).postDelayed(IncomingCallRunnable(activity, 1), 1200)
                }
                Unit
            }
            // Defaults to false when the extra is absent, and the else branch defaults to "audio".
            4 -> activity.intent.getBooleanExtra("outgoing", false)
            else -> activity.intent.getStringExtra("call_type") ?: "audio"
        }
    }
}
