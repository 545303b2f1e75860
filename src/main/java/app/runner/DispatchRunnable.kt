/*
 * Runs one of two tasks, picked by the integer kind. Kind 24 waits on a camera provider future,
 * stores the provider on the chat activity and binds a back-camera preview to the given view. Kind
 * 25 parses a JSON call-signalling message for the incoming-call activity. It drops the message if
 * the activity has ended, the JSON does not parse or the callId differs, and otherwise handles
 * answer, candidate, answered-elsewhere and ended messages by changing that activity's call state.
 * Any other kind does nothing.
 */
package app.runner

import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import app.chat2.CallSetupAction
import app.net.ApiServiceFactory
import app.sdp.CallSdpObserver
import app.ui.KeyExchangeUtils
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.IncomingCallActivity
import com.google.common.util.concurrent.ListenableFuture
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * 按 [kind] 选择要执行的任务；receiver/payload/extra 为该任务所需的三个参数。
 */
class DispatchRunnable(
    val receiver: Any?,
    val payload: Any?,
    val extra: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (this.kind) {
            24 -> {
                // 把 cameraProvider 与预览绑定；失败时忽略。
                val act = this.receiver as ChatActivity
                val future = this.payload as ListenableFuture<*>
                val view = this.extra as PreviewView
                try {
                    // future.get() blocks until the provider is ready, and anything it throws
                    // lands in the catch below.
                    val provider = future.get() as ProcessCameraProvider
                    act.cameraProvider = provider
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(view.surfaceProvider)
                    // Unbinding first clears use cases bound earlier, so only the new back-camera
                    // preview stays bound to the activity's lifecycle.
                    provider.unbindAll()
                    provider.bindToLifecycle(act, CameraSelector.DEFAULT_BACK_CAMERA, preview)
                } catch (e1: Throwable) {
                    // 绑定失败不做处理
                }
                return
            }
            25 -> {
                val act = this.receiver as IncomingCallActivity
                val json = this.extra as String
                if (act.ended) return
                // Malformed JSON, or JSON that parses to null, ends the task without any effect.
                val map = runCatching {
                    ApiServiceFactory.gson.fromJson(json, Map::class.java) as Map<*, *>?
                }.getOrNull() ?: return
                if (map["callId"] != act.callId) return
                val type = this.payload as String
                when {
                    // The remoteDescriptionSet and answerApplied checks let only the first answer
                    // through; a duplicate matches no branch and is ignored.
                    type == "call_answer" && act.canAcceptAnswer() && !act.remoteDescriptionSet && !act.answerApplied -> {
                        // The ringback stops before the answer fields are checked, so a message
                        // without answer or calleeKey stops it too.
                        act.stopRinging()
                        val answerSdp = map.get("answer") as? String ?: return
                        val calleeKey = map.get("calleeKey") as? String ?: return
                        try {
                            val myKeyPair = act.keyPair
                            val callId = act.callId
                            // With no local description yet, an empty string goes into the key
                            // derivation.
                            val localDescription = act.peerConnection?.localDescription?.description ?: ""
                            // The key is derived before answerApplied is set, so a failed exchange
                            // ends the call with answerApplied still false.
                            KeyExchangeUtils.deriveSessionKey(myKeyPair, calleeKey, callId, localDescription, answerSdp)
                        } catch (e: Exception) {
                            act.endCall("key_exchange_failed")
                            return
                        }
                        // The flag is set before setRemoteDescription runs, so a second answer
                        // that arrives before the observer's callback fails the guard above.
                        act.answerApplied = true
                        val peerConnection = act.peerConnection
                        if (peerConnection != null) {
                            val remoteDescription = SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
                            peerConnection.setRemoteDescription(CallSdpObserver(6, CallSetupAction(act, 1), act), remoteDescription)
                        }
                    }
                    type == "call_candidate" -> {
                        val candidateMap = map["candidate"] as? Map<*, *> ?: return
                        val sdpMid = candidateMap.get("sdpMid") as? String
                        // Gson reads JSON numbers as Double, so the value is read as a Number and
                        // truncated, for example 1.0 becomes 1. A missing index defaults to 0.
                        val sdpMLineIndex = (candidateMap.get("sdpMLineIndex") as? Number)?.toInt() ?: 0
                        val rawCandidate = candidateMap.get("candidate")
                        val candidate = rawCandidate as? String ?: return
                        val candidateObj = IceCandidate(sdpMid, sdpMLineIndex, candidate)
                        val peerConnection = act.peerConnection
                        // A candidate that arrives before the remote description is set, or while
                        // there is no peer connection, is queued in pendingIceCandidates instead.
                        if (peerConnection != null && act.remoteDescriptionSet) {
                            peerConnection.addIceCandidate(candidateObj)
                        } else {
                            act.pendingIceCandidates.add(candidateObj)
                        }
                    }
                    type == "call_answered_elsewhere" -> {
                        // The call is torn down only if this device has not already accepted it.
                        if (!act.callAccepted) {
                            Toast.makeText(act, "已在其他设备接听", Toast.LENGTH_SHORT).show()
                            act.showStatus("已在其他设备接听")
                            act.finishCall()
                        }
                    }
                    type == "call_ended" -> {
                        // The reason only decides whether the toast shows; any call_ended message
                        // finishes the call.
                        if (map["reason"] == "no_answer") {
                            Toast.makeText(act, "无人接听", Toast.LENGTH_SHORT).show()
                        }
                        act.finishCall()
                    }
                }
            }
            else -> Unit
        }
    }
}
