/*
 * Handles clicks for several incoming-call controls, with the action code fixed at construction
 * picking what each click does on IncomingCallActivity. Codes 0 to 4 cover permissions, reject,
 * hang-up, camera toggle and camera switch; code 5 and every other code only force the camera off
 * or on.
 */
package app.chat2

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.IncomingCallActivity
import kotlinx.coroutines.launch

class CallControlClickListener(private val activity: IncomingCallActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> activity.requestCallPermissions()
            1 -> activity.endCall("rejected")
            2 -> {
                // Skips hang-up once the call has ended, so repeat clicks do not send it again.
                if (!activity.callEnded) {
                    // A call that connected ends as "hangup"; an unconnected outgoing call as
                    // "cancelled"; an unconnected incoming call as "rejected".
                    val reason = if (activity.connectedAt > 0L) "hangup" else if (activity.isOutgoing) "cancelled" else "rejected"
                    activity.lifecycleScope.launch { hangUpCall(activity, reason) }
                }
            }
            3 -> {
                activity.cameraOff = !activity.cameraOff
                activity.applyCameraState()
            }
            4 -> activity.cameraCapturer?.switchCamera(CameraSwitchCallback(activity))
            // Code 5 only switches the camera off, and the else branch only switches it on; both
            // act on video calls only and only when the state actually changes.
            5 -> {
                if (activity.callType == "video" && !activity.cameraOff) {
                    activity.cameraOff = true
                    activity.applyCameraState()
                }
            }
            else -> {
                if (activity.callType == "video" && activity.cameraOff) {
                    activity.cameraOff = false
                    activity.applyCameraState()
                }
            }
        }
    }
}
