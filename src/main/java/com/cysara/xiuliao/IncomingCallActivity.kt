/*
 * Runs the call screen for both incoming and outgoing WebRTC audio or video calls. A realtime
 * "call_incoming" event starts it with the call's details as intent extras. onCreate wires the
 * controls, registers the realtime listener and starts the tone. An outgoing call asks for
 * permissions at once, while an incoming one keeps its decline and answer buttons. Once the
 * permissions are granted, setupCall switches audio to communication mode and launches
 * CallConnectionSetup; sendOffer and establishSecureConnection then send the caller's offer or
 * derive the callee's session key. The boolean flags make each of these steps run at most once,
 * and cleanup releases the media objects and restores the saved audio settings.
 */
package com.cysara.xiuliao

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat2.CallConnectionSetup
import app.chat2.CallControlClickListener
import app.chat2.CallTimerTask
import app.chat2.IncomingCallRunnable
import app.chat2.PublicKeyRegistrar
import app.chat2.RealtimeEventHandler
import app.chat2.StartCallTask
import app.chat2.endCallJob
import app.dispatch.DispatchTask
import app.realtime.MessageEventDispatcher
import app.remote.ChatRepository
import app.ui.KeyExchangeUtils
import app.ui.insets.ModeCallback
import com.google.android.material.button.MaterialButton
import java.security.KeyPair
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class IncomingCallActivity : AppCompatActivity() {

    companion object {
        /**
         * A "call_incoming" event of the live stream ({callId, callerName, type, offer, callerKey,
         * roomId}) opens the call screen ringing; every other event is ignored.
         */
        fun onRealtimeEvent(context: Context, type: String, json: String) {
            if (type != "call_incoming") return
            // Malformed JSON is dropped silently; missing keys become empty strings through
            // optString. NEW_TASK lets a non-activity context start the screen.
            val call = runCatching { JSONObject(json) }.getOrNull() ?: return
            context.startActivity(
                Intent(context, IncomingCallActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("call_id", call.optString("callId"))
                    .putExtra("caller_name", call.optString("callerName"))
                    .putExtra("call_type", call.optString("type"))
                    .putExtra("offer", call.optString("offer"))
                    .putExtra("caller_key", call.optString("callerKey"))
                    .putExtra("room_id", call.optString("roomId"))
            )
        }
    }

    lateinit var repository: ChatRepository
    /**
     * Empty when the intent has no "call_id"; it is one of the inputs to the session key.
     */
    var callId: String = ""

    /**
     * Ring and timer callbacks are cancelled through this handler in stopRinging and cleanup.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Set only by cleanup; once true, setupCall, sendOffer, establishSecureConnection, endCall and
     * cleanup itself return early.
     */
    var ended = false
    val callEnded get() = ended
    /**
     * Keeps setupCall to one run; a second run would save the in-call mode as savedAudioMode, and
     * cleanup would then restore the wrong mode.
     */
    var audioPrepared = false

    var keyExchangeStarted = false
    var offerSent = false

    var micMuted = false
    var videoEnabled = false
    var cameraOff = false

    /** Set once this side has taken the call: the callee's answer or the caller's applied answer. */
    var callAccepted = false
    var answerApplied = false

    lateinit var audioManager: AudioManager
    /**
     * Captured in setupCall before the mode is changed, and put back in cleanup.
     */
    var savedAudioMode = AudioManager.MODE_NORMAL
    var savedSpeakerphone = false

    /**
     * Null when creation failed or after stopRinging released it.
     */
    var toneGenerator: ToneGenerator? = null

    /** elapsedRealtime when the connection came up; 0 until then. The call timer counts from it. */
    var connectedAt: Long = 0L

    var peerConnection: PeerConnection? = null
    var audioSource: AudioSource? = null
    var audioTrack: AudioTrack? = null

    var videoSource: VideoSource? = null
    var cameraCapturer: CameraVideoCapturer? = null

    /**
     * When true, the local renderer fills the screen and the remote one sits in the corner.
     */
    var swapped = false

    /**
     * Created on first access; in establishSecureConnection that access sits inside the try, so a
     * failure there is handled like a failed key exchange.
     */
    val keyPair: KeyPair by lazy { KeyExchangeUtils.generateKeyPair() }
    val pendingSignals = mutableListOf<JSONObject>()
    /**
     * Remote candidates are held here until addPendingIceCandidates applies them to the
     * connection.
     */
    val pendingIceCandidates = mutableListOf<IceCandidate>()

    /** Local candidates gathered before the call id is known; StartCallTask sends them after. */
    val pendingLocalCandidates = mutableListOf<IceCandidate>()

    /**
     * False while there is no connection.
     */
    val remoteDescriptionSet get() = peerConnection?.remoteDescription != null

    /**
     * Read from the intent on first use, which is never before onCreate.
     */
    val isOutgoing by lazy {
        intent.getBooleanExtra("outgoing", false)
    }

    val callType by lazy {
        intent.getStringExtra("call_type").orEmpty()
    }

    /**
     * Added in onCreate and removed in onDestroy.
     */
    val messageListener = RealtimeEventHandler(3, this)

    /**
     * Registered at construction, because activity-result launchers must be registered before the
     * activity is started.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        ModeCallback(11, this)
    )

    /**
     * Cancelled in cleanup, which also resets connectedAt.
     */
    val callTimerTask = CallTimerTask(this, 0)

    // Repeats the ring tone until stopRinging() removes it
    val ringRunnable = CallTimerTask(this, 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)

        repository = ChatRepository(this)
        callId = intent.getStringExtra("call_id").orEmpty()
        audioManager = getSystemService(AudioManager::class.java)

        // Falls back to a generic contact label when no caller name was passed.
        findViewById<TextView>(R.id.tvCaller).text =
            intent.getStringExtra("caller_name") ?: "联系人"
        findViewById<TextView>(R.id.tvIcon).text =
            if (callType == "video") "🎥" else "☎"

        findViewById<MaterialButton>(R.id.btnDecline).setOnClickListener(CallControlClickListener(this, 0))
        findViewById<MaterialButton>(R.id.btnAnswer).setOnClickListener(CallControlClickListener(this, 1))
        findViewById<MaterialButton>(R.id.btnHangup).setOnClickListener(CallControlClickListener(this, 2))
        findViewById<View>(R.id.btnToggleVideo).setOnClickListener(CallControlClickListener(this, 3))
        findViewById<View>(R.id.btnToggleMic).setOnClickListener(CallControlClickListener(this, 4))
        findViewById<View>(R.id.localVideo).setOnClickListener(CallControlClickListener(this, 5))
        findViewById<View>(R.id.remoteVideo).setOnClickListener(CallControlClickListener(this, 6))

        // An audio call hides both renderers.
        if (callType != "video") {
            findViewById<View>(R.id.remoteVideo).visibility = View.GONE
            findViewById<View>(R.id.localVideo).visibility = View.GONE
        }

        MessageEventDispatcher.addListener(messageListener)

        // Cancels any queued ring callback and releases an old generator before a new one is made.
        stopRinging()

        // The caller hears the tone on the music stream and the callee on the ring stream, at
        // volume 80 of ToneGenerator's 0–100 range; a creation failure leaves the generator null.
        toneGenerator = try {
            ToneGenerator(
                if (isOutgoing) AudioManager.STREAM_MUSIC else AudioManager.STREAM_RING,
                80
            )
        } catch (_: Throwable) {
            null
        }

        ringRunnable.run()

        // The caller has nothing to answer, so only hang-up stays visible and permissions are
        // requested right away.
        if (isOutgoing) {
            findViewById<MaterialButton>(R.id.btnDecline).visibility = View.GONE
            findViewById<MaterialButton>(R.id.btnAnswer).visibility = View.GONE
            findViewById<MaterialButton>(R.id.btnHangup).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvIcon).text = "正在呼叫…"
            requestCallPermissions()
        }
    }

    override fun onDestroy() {
        // The listener goes first so that no realtime event reaches the activity while it is being
        // torn down.
        MessageEventDispatcher.removeListener(messageListener)
        cleanup()
        super.onDestroy()
    }

    fun requestCallPermissions() {
        // The callee's tone stops once the answer flow begins; the caller keeps hearing its tone
        // until the call connects.
        if (!isOutgoing) {
            stopRinging()
        }

        // The microphone is always required; the camera is added only for video calls. With
        // everything already granted, setup runs directly instead of going through the launcher.
        val needs = buildList {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (callType == "video" &&
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.CAMERA)
            }
        }

        if (needs.isEmpty()) {
            setupCall()
            return
        }

        permissionLauncher.launch(needs.toTypedArray())
    }

    fun setupCall() {
        if (audioPrepared || ended) return
        audioPrepared = true

        findViewById<MaterialButton>(R.id.btnDecline).visibility = View.GONE
        findViewById<MaterialButton>(R.id.btnAnswer).visibility = View.GONE
        findViewById<MaterialButton>(R.id.btnHangup).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvIcon).text = "正在交换密钥…"

        // The current mode and speaker state are saved before they are changed, so cleanup can
        // restore them.
        val am = audioManager
        savedAudioMode = am.mode
        savedSpeakerphone = am.isSpeakerphoneOn

        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isMicrophoneMute = false
        // The speaker is on only for video calls; audio calls use the earpiece.
        am.isSpeakerphoneOn = callType == "video"

        am.requestAudioFocus(
            null,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )

        // lifecycleScope cancels the setup coroutine when the activity is destroyed.
        lifecycleScope.launch { CallConnectionSetup(this@IncomingCallActivity).setup() }
    }

    fun proceedWithCall() = setupCall()

    fun callType(): String = callType

    /**
     * Runs once a remote description is set: the call is set up if it was not yet, and the remote
     * candidates queued until then are applied.
     */
    fun prepareCall() {
        setupCall()
        addPendingIceCandidates()
    }

    /** Only the caller takes an answer, and only after its offer went out. */
    fun canAcceptAnswer() = isOutgoing && offerSent

    fun onCallConnected() = stopRinging()

    /** Sends or stops the local video as cameraOff says. */
    fun applyCameraState() {
        // Only video senders are affected; audio keeps flowing.
        peerConnection?.senders?.forEach { (it.track() as? VideoTrack)?.setEnabled(!cameraOff) }
    }

    fun updateVideoLayout() {
        if (callType != "video") return

        val remote = findViewById<SurfaceViewRenderer>(R.id.remoteVideo)
        val local = findViewById<SurfaceViewRenderer>(R.id.localVideo)

        // With swapped false, the remote view fills the screen and the local view takes the
        // corner.
        val main = if (swapped) local else remote
        val small = if (swapped) remote else local

        main.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // The corner view is 120×180 dp, pinned top-end with 18 dp margins.
        small.layoutParams = FrameLayout.LayoutParams(
            dp(120),
            dp(180),
            Gravity.TOP or Gravity.END
        ).apply {
            setMargins(dp(18), dp(18), dp(18), dp(18))
        }

        // The overlay flag lets the small surface draw over the full-screen surface. The controls
        // are brought to front afterwards so they stay above both renderers.
        main.setZOrderMediaOverlay(false)
        small.setZOrderMediaOverlay(true)

        small.bringToFront()

        findViewById<View>(R.id.btnToggleVideo).bringToFront()
        findViewById<View>(R.id.btnToggleMic).bringToFront()
        findViewById<View>(R.id.callerPanel).bringToFront()
        findViewById<View>(R.id.callActions).bringToFront()
    }

    fun sendOffer() {
        if (offerSent || ended) return
        // Without a local description it returns before setting offerSent, so a later call can
        // still send the offer.
        val sdp = peerConnection?.localDescription?.description ?: return
        // The flag is set before launching, so a second call cannot start a second StartCallTask.
        offerSent = true
        lifecycleScope.launch { StartCallTask(this@IncomingCallActivity, sdp).start() }
    }

    fun addPendingIceCandidates() {
        val currentPc = peerConnection ?: return
        // The queue is copied and then cleared, so each candidate is applied at most once. Without
        // a connection the queue is left intact.
        val copy = pendingIceCandidates.toList()
        pendingIceCandidates.clear()
        copy.forEach { currentPc.addIceCandidate(it) }
    }

    fun endCall(reason: String) {
        if (ended) return
        // The actual teardown runs in endCallJob on lifecycleScope.
        lifecycleScope.launch { endCallJob(reason) }
    }

    fun finishCall(reason: String) = endCall(reason)

    fun stopRinging() {
        // Every step swallows its own error so that the generator is always nulled, and repeat
        // calls are harmless.
        handler.removeCallbacks(ringRunnable)

        try {
            toneGenerator?.stopTone()
        } catch (_: Throwable) {
        }

        try {
            toneGenerator?.release()
        } catch (_: Throwable) {
        }

        toneGenerator = null
    }

    fun cleanup() {
        // The guard makes cleanup run once, whether it comes from finishCall or onDestroy.
        if (ended) return
        ended = true

        handler.removeCallbacks(callTimerTask)
        connectedAt = 0L

        stopRinging()

        // Each release has its own try, so one failure does not skip the rest. Capture stops
        // before dispose, and tracks are disabled before the connection is closed and disposed.
        // The tracks and sources are disposed last.
        try { cameraCapturer?.stopCapture() } catch (_: Exception) {}

        try { cameraCapturer?.dispose() } catch (_: Exception) {}

        try { audioTrack?.setEnabled(false) } catch (_: Exception) {}

        try {
            peerConnection?.senders?.forEach {
                it.track()?.setEnabled(false)
            }
        } catch (_: Exception) {}

        try {
            peerConnection?.receivers?.forEach {
                it.track()?.setEnabled(false)
            }
        } catch (_: Exception) {}

        try { peerConnection?.close() } catch (_: Exception) {}

        try { peerConnection?.dispose() } catch (_: Exception) {}

        try { audioTrack?.dispose() } catch (_: Exception) {}

        try { videoSource?.dispose() } catch (_: Exception) {}

        try { audioSource?.dispose() } catch (_: Exception) {}

        // Renderers exist in use only for video calls.
        if (callType == "video") {
            try {
                findViewById<SurfaceViewRenderer>(R.id.localVideo).release()
            } catch (_: Exception) {}

            try {
                findViewById<SurfaceViewRenderer>(R.id.remoteVideo).release()
            } catch (_: Exception) {}
        }

        peerConnection = null
        videoSource = null
        audioSource = null
        audioTrack = null
        cameraCapturer = null

        // Guards against destruction before onCreate assigned the audio manager.
        if (::audioManager.isInitialized) {
            audioManager.apply {
                isSpeakerphoneOn = savedSpeakerphone
                mode = savedAudioMode
                abandonAudioFocus(null)
            }
        }
    }

    /**
     * Unlike finishCall(reason), this tears down directly and closes the screen unless it is
     * already finishing.
     */
    fun finishCall() = cleanup().also { if (!isFinishing) finish() }

    fun establishSecureConnection() {
        if (keyExchangeStarted || ended) return

        // Runs only after the local answer exists, and returns without marking progress otherwise.
        // The flag below is set before the try, so a failed exchange is not attempted again.
        val answerSdp = peerConnection?.localDescription?.description ?: return

        keyExchangeStarted = true

        try {
            val callerPublicKeyB64 = intent.getStringExtra("caller_key").orEmpty()
            val offerSdp = intent.getStringExtra("offer").orEmpty()
            // The key is derived from this side's key pair, the caller's base64 public key, the
            // call id and both SDPs. The offer and key come from the intent extras, or are empty
            // when absent.
            KeyExchangeUtils.deriveSessionKey(
                keyPair,
                callerPublicKeyB64,
                callId,
                offerSdp,
                answerSdp
            )
            showStatus("正在建立安全连接…")
        } catch (_: Exception) {
            // On failure the UI-thread runnable runs and the public key is not registered.
            runOnUiThread(IncomingCallRunnable(this, 2))
            return
        }

        lifecycleScope.launch { PublicKeyRegistrar(this@IncomingCallActivity, answerSdp).run() }
    }

    /**
     * Posting to the UI thread lets this be called from coroutines off the main thread.
     */
    fun showStatus(text: String) = runOnUiThread(DispatchTask(21, this, text))

    /**
     * Truncates the result: at density 2.75, dp(120) gives 330 and dp(18) gives 49.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
