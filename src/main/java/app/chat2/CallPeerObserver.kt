/*
 * Connects the WebRTC peer-connection callbacks to the incoming-call activity, and most callbacks
 * do nothing. Local ICE candidates are either buffered on the activity or passed to
 * addIceCandidate in a coroutine. Remote video tracks are drawn into the remoteVideo view.
 * Connection-state changes are posted to the UI thread as a DispatchTask.
 */
package app.chat2

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.dispatch.DispatchTask
import com.cysara.xiuliao.IncomingCallActivity
import com.cysara.xiuliao.R
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class CallPeerObserver(
    private val callActivity: IncomingCallActivity
) : PeerConnection.Observer {
    override fun onSignalingChange(s: PeerConnection.SignalingState) {}

    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}

    override fun onIceCandidate(candidate: IceCandidate) {
        val activity = callActivity
        val callId = activity.callId
        // Candidates are buffered until the call id is known
        if (callId.isBlank()) {
            activity.pendingLocalCandidates.add(candidate)
            return
        }
        // The send is launched in the activity's lifecycle scope, so it is cancelled when the
        // activity is destroyed.
        activity.lifecycleScope.launch {
            addIceCandidate(activity, candidate)
        }
    }
    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}

    override fun onAddStream(s: MediaStream) {}
    override fun onRemoveStream(s: MediaStream) {}
    override fun onDataChannel(c: DataChannel) {}
    override fun onRenegotiationNeeded() {}

    override fun onAddTrack(
        receiver: RtpReceiver,
        streams: Array<out MediaStream>
    ) {
        val track = receiver.track()
        if (track is VideoTrack) {
            // Only video tracks get a sink: the remote renderer.
            track.addSink(callActivity.findViewById<View>(R.id.remoteVideo) as VideoSink)
        }
    }

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
        val activity = callActivity
        // Callbacks can arrive off the main thread, so the state change is handed to the UI thread
        // before it touches the activity.
        activity.runOnUiThread(
            DispatchTask(22, state, activity)
        )
    }
}
