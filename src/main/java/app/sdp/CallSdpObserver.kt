package app.sdp

import com.cysara.xiuliao.IncomingCallActivity
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SdpObserver for the call's description steps. Kind 5 hands the created description to callback,
 * a (SessionDescription) -> Unit; kind 6 runs callback, a () -> Any?, once a description is set.
 * A failed create or set ends the call with "connect_failed" on the UI thread.
 */
class CallSdpObserver(
    private val kind: Int,
    private val callback: Any,
    private val activity: IncomingCallActivity,
) : SdpObserver {
    @Suppress("UNCHECKED_CAST")
    override fun onCreateSuccess(sdp: SessionDescription) {
        if (kind == 5) (callback as (SessionDescription) -> Unit)(sdp)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSetSuccess() {
        if (kind == 6) (callback as () -> Any?)()
    }

    override fun onCreateFailure(error: String?) = fail()

    override fun onSetFailure(error: String?) = fail()

    private fun fail() = activity.runOnUiThread { activity.endCall("connect_failed") }
}
