/*
 * Sets up the WebRTC side of a call and stores each created object on the activity. It takes ICE
 * servers from the repository's capabilities, or one public STUN server if there are none. Then it
 * creates the peer connection and adds a processed microphone track. For video calls it also
 * prepares both renderers and adds a camera track. Last, it starts negotiation: an outgoing call
 * creates an offer, and an incoming call applies the offer it was given. Tracks are added before
 * negotiation starts, so they are part of the session.
 */
package app.chat2

import android.view.View
import app.rtc.WebRtcHolder
import app.sdp.CallSdpObserver
import com.cysara.xiuliao.IncomingCallActivity
import com.cysara.xiuliao.R
import org.webrtc.Camera2Enumerator
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer

internal class CallConnectionSetup(private val activity: IncomingCallActivity) {
    suspend fun setup() {
        // A failed capability fetch gives an empty list, which falls through to the default server
        // below.
        val iceServers = activity.repository.fetchCapabilities().getOrNull()?.iceServers.orEmpty()
        val servers = iceServers.mapNotNull { server ->
            if (server.urls.isEmpty()) null else PeerConnection.IceServer.builder(server.urls).apply {
                if (!server.username.isNullOrBlank()) setUsername(server.username)
                if (!server.credential.isNullOrBlank()) setPassword(server.credential)
            }.createIceServer()
        }.ifEmpty {
            // Used when the fetch failed or every entry was dropped, so ICE always has at least
            // one server.
            listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        }

        // fetchCapabilities suspends, so the call may have ended while it ran. Returning here
        // avoids building a connection for a finished call.
        if (activity.ended) return
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            // Continual gathering keeps collecting candidates after the first round, so a network
            // change mid-call can still yield new candidates.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        activity.peerConnection =
            WebRtcHolder.getFactory().createPeerConnection(config, CallPeerObserver(activity))
        // createPeerConnection returns null on failure. Every later !! on peerConnection relies on
        // this check.
        if (activity.peerConnection == null) {
            activity.endCall("connect_failed")
            return
        }

        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "false"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"))
        }
        activity.audioSource = WebRtcHolder.getFactory().createAudioSource(constraints)
        activity.audioTrack = WebRtcHolder.getFactory().createAudioTrack("audio", activity.audioSource)
        // The audio track is added before any offer or remote description exists, so it is always
        // part of the negotiated session.
        activity.peerConnection!!.addTrack(activity.audioTrack, listOf("stream"))

        if (activity.callType() == "video") {
            val remoteRenderer = activity.findViewById<SurfaceViewRenderer>(R.id.remoteVideo)
            val localRenderer = activity.findViewById<SurfaceViewRenderer>(R.id.localVideo)
            // Both renderers must be initialised with the shared EGL context before any frames are
            // sent to them.
            remoteRenderer.init(WebRtcHolder.getEglBase().eglBaseContext, null)
            localRenderer.init(WebRtcHolder.getEglBase().eglBaseContext, null)
            localRenderer.setMirror(true)
            activity.findViewById<View>(R.id.localVideo).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.remoteVideo).visibility = View.VISIBLE
            activity.updateVideoLayout()

            val enumerator = Camera2Enumerator(activity)
            // Prefers a front camera, else the first camera that yields a capturer. If none does,
            // the call ends with "permission_denied".
            activity.cameraCapturer = enumerator.deviceNames
                .firstNotNullOfOrNull { if (enumerator.isFrontFacing(it)) enumerator.createCapturer(it, null) else null }
                ?: enumerator.deviceNames.firstNotNullOfOrNull { enumerator.createCapturer(it, null) }
            val capturer = activity.cameraCapturer
            if (capturer == null) {
                activity.endCall("permission_denied")
            } else {
                // false marks the source as a camera rather than a screencast. initialize routes
                // capturer frames into the source's capturerObserver, and startCapture asks for
                // 640x480 at 24 fps.
                activity.videoSource = WebRtcHolder.getFactory().createVideoSource(false)
                val videoSource = activity.videoSource!!
                val textureHelper =
                    SurfaceTextureHelper.create("call-camera", WebRtcHolder.getEglBase().eglBaseContext)
                capturer.initialize(textureHelper, activity, videoSource.capturerObserver)
                capturer.startCapture(640, 480, 24)
                val videoTrack = WebRtcHolder.getFactory().createVideoTrack("video", activity.videoSource!!)
                videoTrack.addSink(localRenderer)
                // Uses the same stream id as the audio track, so the far side groups both tracks
                // into one stream.
                activity.peerConnection!!.addTrack(videoTrack, listOf("stream"))
            }
        }

        // An outgoing call creates an offer. An incoming call sets the offer SDP from the
        // launching intent as its remote description. In both cases the observer's handlers carry
        // negotiation on from there.
        if (activity.isOutgoing) {
            activity.peerConnection!!.createOffer(
                CallSdpObserver(5, LocalDescriptionHandler(activity, 1), activity),
                MediaConstraints()
            )
        } else {
            val offer = activity.intent.getStringExtra("offer").orEmpty()
            activity.peerConnection!!.setRemoteDescription(
                CallSdpObserver(6, CallSetupAction(activity, 0), activity),
                SessionDescription(SessionDescription.Type.OFFER, offer)
            )
        }
    }
}
