// Library-internal branches split out of RoomEventTask.kt that nothing in the app reaches, kept out of the build.
package app.ui2

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.view.Surface
import app.chat.model.RealtimeMessageDeletedEvent
import app.chat.model.RealtimeMessageEvent
import app.chat3.ConversationListFragment
import app.friends.FriendRequestsAdapter
import app.invite.InviteEvent
import app.invite.InviteListener
import app.invite.InviteRecord
import app.listener.RequestListener
import app.media.MediaCache
import app.media.MediaDeliveryTask
import app.remote.RequestMonitor
import app.request.RequestResult
import app.ui.KeyExchangeUtils
import app.util.Preconditions
import java.util.concurrent.TimeUnit

class RoomEventTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            // Code 0 forwards a prepared capture session and its surface to the delegate's
            // listener.
            0 -> {
                val delegate = first as CameraControllerDelegate
                delegate.listener.onSurfacePrepared(second as CameraCaptureSession, third as Surface)
            }
            // Code 1 logs the finished result and detaches the listener from the monitor.
            1 -> {
                val monitor = first as RequestMonitor
                android.util.Log.d("RequestMonitor", "RequestListener ${second as RequestResult} done $monitor")
                monitor.listeners.remove(third as RequestListener)
            }
            2 -> {
                val record = first as InviteRecord
                val room = record.inviteRoom
                Preconditions.checkNotNull(room)
                val adapter = third as FriendRequestsAdapter
                val event = InviteEvent(adapter, room)
                (second as InviteListener).onInviteReady(event)
            }
        }
    }
}
