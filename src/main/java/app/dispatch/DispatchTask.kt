/*
 * Applies one deferred UI action, chosen by the integer kind, by casting target and argument to
 * the types that kind expects; a mismatched pair throws ClassCastException. The chat kinds apply
 * realtime events (deletions, read receipts, pins, mute profile) to ChatActivity and its
 * MessageAdapter. The call kinds update IncomingCallActivity's banner and, on the first connected
 * state, start its timer. The remaining kinds show the keyboard on the login screen or refresh
 * MainActivity lists. For kinds 22 and 24 the roles are swapped: target carries the state or event
 * type and argument carries the activity.
 */
package app.dispatch

import android.os.Handler
import android.os.SystemClock
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.IncomingCallActivity
import com.cysara.xiuliao.LoginActivity
import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.R
import org.webrtc.PeerConnection
import app.chat2.CallTimerTask
import app.chat.model.ChatMessage
import app.chat.model.PinnedMessageItem
import app.chat.model.RealtimeMessageDeletedEvent
import app.chat.model.RealtimeMessagePinsEvent
import app.chat.model.RealtimeReceiptEvent
import app.chat.model.RoomProfile
import app.chat3.MessageAdapter

/**
 * Runnable that performs one of several deferred actions, selected by [kind],
 * on [target] with [argument].
 */
public final class DispatchTask(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    /**
     * Any kind other than 17 to 24 matches no branch, so the task does nothing.
     */
    public override fun run() {
        when (kind) {
            17 -> {
                val activity = target as ChatActivity
                val event = argument as RealtimeMessageDeletedEvent
                // The message is removed by its server event id and also by its client id, so a
                // local copy stored under the client id is removed as well; the screen is
                // refreshed once, after both removals.
                activity.adapter.removeMessage(event.eventId)
                val clientMessageId = event.clientMessageId
                if (clientMessageId != null) {
                    activity.adapter.removeMessage(clientMessageId)
                }
                activity.onMessagesChanged()
            }
            18 -> {
                val adapter: MessageAdapter = (target as ChatActivity).adapter
                val upToEventId = (argument as RealtimeReceiptEvent).eventId
                val messages = adapter.messages
                // The first message with the receipt's event id supplies the cutoff timestamp; if
                // no message matches, neither test below can pass and nothing is marked.
                var upToMessage: ChatMessage? = null
                for (message in messages) {
                    if (message.eventId == upToEventId) {
                        upToMessage = message
                        break
                    }
                }
                val upToTimestamp = upToMessage?.timestamp
                // Mark own messages up to the receipt's message as read.
                for (i in 0 until messages.size) {
                    val message = messages[i]
                    val sender = message.sender
                    val timestamp = message.timestamp
                    // Only the user's own messages count, matched by either userId or userName.
                    // Example: for a receipt on the user's message at 100, their unread messages
                    // at 90 and 100 become read, one at 110 stays, and other senders' messages are
                    // skipped.
                    if (sender != null && !sender.isBlank() &&
                        (sender == adapter.userId || sender == adapter.userName) &&
                        message.receiptStatus != "read" &&
                        (message.eventId == upToEventId ||
                            upToTimestamp != null && timestamp != null && timestamp <= upToTimestamp)
                    ) {
                        // The row is replaced with a copy and its position notified, so only that
                        // item rebinds.
                        messages[i] = message.copy(receiptStatus = "read")
                        adapter.notifyItemChanged(i)
                    }
                }
            }
            19 -> {
                val pins: List<PinnedMessageItem> = (argument as RealtimeMessagePinsEvent).pins
                val activity = target as ChatActivity
                activity.pinnedMessages = pins
                // The index restarts at 0, since an older index could point past the end of a
                // shorter new pin list.
                activity.pinnedIndex = 0
                activity.updatePinnedBar()
            }
            20 -> {
                val allMuted = (argument as RoomProfile).allMuted
                val activity = target as ChatActivity
                // The muted state is applied before the adapter is touched, so it still takes
                // effect when the adapter is not yet initialized.
                activity.updateMutedState(allMuted)
                // The adapter may not be set up yet.
                val adapter = try {
                    activity.adapter
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                adapter?.notifyDataSetChanged()
            }
            21 -> {
                val activity = target as IncomingCallActivity
                // Once the call has ended, banner updates are dropped.
                if (!activity.callEnded) {
                    activity.findViewById<TextView>(R.id.callBanner).setText(argument as String?)
                }
            }
            22 -> {
                val connected = PeerConnection.PeerConnectionState.CONNECTED
                if (target as PeerConnection.PeerConnectionState? == connected) {
                    val activity = argument as IncomingCallActivity
                    // A connectedAt of zero or less marks the first connection; setting it right
                    // after stops repeated CONNECTED callbacks from running this block again.
                    if (activity.connectedAt <= 0L && !activity.callEnded) {
                        activity.onCallConnected()
                        activity.connectedAt = SystemClock.elapsedRealtime()
                        activity.findViewById<TextView>(R.id.callBanner).setText("\ud83d\udd12 \u52a0\u5bc6\u901a\u8bdd")
                        val handler: Handler = activity.handler
                        val timerTask: CallTimerTask = activity.callTimerTask
                        // Any queued timer run is removed before the timer is run at once, so no
                        // earlier posting remains alongside it.
                        handler.removeCallbacks(timerTask)
                        timerTask.run()
                    }
                }
            }
            23 -> {
                // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                val systemService = (target as LoginActivity).getSystemService("input_method")
                (systemService as InputMethodManager).showSoftInput(argument as TextInputEditText, InputMethodManager.SHOW_IMPLICIT)
            }
            24 -> {
                val eventType = target as String
                val activity = argument as MainActivity
                // Event types not listed here are ignored.
                when (eventType) {
                    "friend_request" -> {
                        activity.refreshFriends()
                        Toast.makeText(activity, R.string.main_friend_request, Toast.LENGTH_SHORT).show()
                    }
                    "friend_accepted" -> {
                        activity.refreshFriends()
                        Toast.makeText(activity, R.string.main_friend_accepted, Toast.LENGTH_SHORT).show()
                    }
                    "room_deleted", "history_cleared", "message_deleted", "message" -> {
                        activity.refreshRooms()
                    }
                }
            }
        }
    }
}
