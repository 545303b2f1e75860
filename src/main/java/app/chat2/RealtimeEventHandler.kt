/*
 * Routes realtime and UI callbacks to a screen through one two-argument function object. The
 * constructor's kind picks the branch, and target holds the receiver that the branch casts it to.
 * Chat events are parsed with the shared Gson instance and dropped unless they are for the open
 * room. Matching events are applied to the repository's message store and then handed to UI-thread
 * runnables. Other kinds refresh contacts, friend requests, the profile fragment or the
 * conversation list, toggle forward selections, or open media. Kinds 6 and 7 act as selectors that
 * return an event or null, while every other branch returns Unit.
 */
package app.chat2

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.chat.model.RealtimeMessageDeletedEvent
import app.chat.model.RealtimeMessageEvent
import app.chat.model.RealtimeMessagePinsEvent
import app.chat.model.RealtimeReceiptEvent
import app.chat.model.RoomMediaItem
import app.chat3.ContactsFragment
import app.chat3.ConversationListFragment
import app.chat3.MeFragment
import app.dispatch.DispatchTask
import app.net.ApiServiceFactory
import app.realtime.MessageEventDispatcher
import app.runner.DispatchRunnable
import app.ui2.RoomEventTask
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.ForwardPickerActivity
import com.cysara.xiuliao.FriendRequestsActivity
import com.cysara.xiuliao.IncomingCallActivity
import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.RoomMediaActivity
import kotlinx.coroutines.launch

/**
 * kind must match the runtime types of target and of both invoke arguments, because each branch
 * casts them with as. A mismatch throws ClassCastException, and branch 0's own casts sit outside
 * its try, so they are not caught there.
 */
class RealtimeEventHandler(
    val kind: Int,
    val target: Any?
) : (Any?, Any?) -> Any? {
    override fun invoke(type: Any?, data: Any?): Any? {
        when (kind) {
            0 -> {
                val eventName = type as String
                val json = data as String
                val chat = target as ChatActivity
                // An exception from parsing or from a store call stops handling of that event
                // silently. Store changes made before the failure stay in place.
                try {
                    when (eventName) {
                        "room_deleted" -> {
                            // Each payload is parsed only after its name matches. An event for any
                            // other room returns before touching the store.
                            val event = ApiServiceFactory.gson.fromJson(json, RealtimeMessageDeletedEvent::class.java)
                            if (event.roomId != chat.roomId) return Unit
                            chat.repository.messageStore.clearRoom(chat.roomId)
                            chat.runOnUiThread(ChatActivityRunnable(chat, 4))
                        }
                        "history_cleared" -> {
                            // room_deleted and history_cleared clear the store the same way and
                            // differ only in the code given to ChatActivityRunnable.
                            val event = ApiServiceFactory.gson.fromJson(json, RealtimeMessageDeletedEvent::class.java)
                            if (event.roomId != chat.roomId) return Unit
                            chat.repository.messageStore.clearRoom(chat.roomId)
                            chat.runOnUiThread(ChatActivityRunnable(chat, 5))
                        }
                        "message_deleted" -> {
                            val event = ApiServiceFactory.gson.fromJson(json, RealtimeMessageDeletedEvent::class.java)
                            if (event.roomId != chat.roomId) return Unit
                            chat.repository.messageStore.deleteMessage(chat.roomId, event.eventId)
                            // Both the server event id and, when present, the client message id
                            // are deleted, so an entry stored under either key is removed.
                            event.clientMessageId?.let { chat.repository.messageStore.deleteMessage(chat.roomId, it) }
                            chat.runOnUiThread(DispatchTask(17, chat, event))
                        }
                        "receipt" -> {
                            val event = ApiServiceFactory.gson.fromJson(json, RealtimeReceiptEvent::class.java)
                            if (event.roomId != chat.roomId) return Unit
                            // Receipts sent by the current user are not shown
                            if (event.reader != chat.repository.sessionStore.getMatrixUserId()) {
                                chat.runOnUiThread(DispatchTask(18, chat, event))
                                chat.repository.messageStore.markReadUpTo(chat.roomId, event.eventId)
                            }
                        }
                        "message_updated" -> {
                            val event = ApiServiceFactory.gson.fromJson(json, RealtimeMessageEvent::class.java)
                            if (event.roomId != chat.roomId) return Unit
                            chat.repository.pushMessage(chat.roomId, event.message)
                            chat.runOnUiThread(ChatMessageRunnable(chat, event, 0))
                        }
                        "message_pins" -> {
                            val event = ApiServiceFactory.gson.fromJson(json, RealtimeMessagePinsEvent::class.java)
                            if (event.roomId != chat.roomId) return Unit
                            chat.runOnUiThread(DispatchTask(19, chat, event))
                        }
                        "conversation_updated" -> {
                            chat.runOnUiThread(ChatActivityRunnable(chat, 6))
                            // Screen state is refreshed on the UI thread first. Room info is then
                            // reloaded in a coroutine bound to the activity's lifecycle, which is
                            // cancelled when the activity is destroyed.
                            chat.lifecycleScope.launch { ChatInfoLoader(chat).load() }
                        }
                        "messages_synced" -> {
                            chat.runOnUiThread(ChatActivityRunnable(chat, 7))
                        }
                        "friend_updated" -> {
                            chat.runOnUiThread(ChatActivityRunnable(chat, 8))
                        }
                        "message" -> {
                            val event = ApiServiceFactory.gson.fromJson(json, RealtimeMessageEvent::class.java)
                            if (event.roomId != chat.roomId) return Unit
                            // An event deleted on this device is dropped here.
                            // message_updated has no such check and always pushes.
                            if (chat.repository.isDeletedLocally(chat.roomId, event.message.eventId)) return Unit
                            chat.repository.pushMessage(chat.roomId, event.message)
                            chat.runOnUiThread(ChatMessageRunnable(chat, event, 1))
                        }
                        else -> {}
                    }
                } catch (e: Exception) { /* ignore malformed event */ }
            }
            1 -> {
                val roomId = type as String
                val checked = data as Boolean
                val activity = target as ForwardPickerActivity
                // The confirm button is recomputed after every toggle, so it follows the current
                // contents of selectedRoomIds.
                if (checked) activity.selectedRoomIds.add(roomId) else activity.selectedRoomIds.remove(roomId)
                activity.updateConfirmButton()
            }
            2 -> {
                val eventName = type as String
                // Only these two event names reload the request list. Every other name is ignored.
                if (eventName == "friend_request" || eventName == "friend_accepted") {
                    val activity = target as FriendRequestsActivity
                    activity.runOnUiThread { activity.loadRequests() }
                }
            }
            3 -> {
                val name = type as String
                val json = data as String
                val activity = target as IncomingCallActivity
                activity.runOnUiThread(DispatchRunnable(activity, name, json, 25))
            }
            4 -> {
                val eventName = type as String
                val activity = target as MainActivity
                activity.runOnUiThread(DispatchTask(24, eventName, activity))
            }
            5 -> {
                val activity = target as RoomMediaActivity
                // type is the media item and data the TextView. openMedia runs directly on the
                // calling thread, not posted to the UI thread.
                activity.openMedia(type as RoomMediaItem, data as TextView)
            }
            6 -> {
                // Keeps the entry unless it is the deleted message
                val current = data as RealtimeMessageEvent
                val deleted = target as RealtimeMessageDeletedEvent
                // Returns null to drop the entry when its event id equals either the deleted event
                // id or its client message id. With eventId "a" and clientMessageId "b", entries
                // "a" and "b" are dropped and "c" is kept.
                return if (current.message.eventId != deleted.eventId && current.message.eventId != deleted.clientMessageId) current else null
            }
            7 -> {
                // Keeps whichever of the two messages is newer
                val current = data as RealtimeMessageEvent?
                val candidate = target as RealtimeMessageEvent
                val currentTimestamp = current?.message?.timestamp ?: Long.MIN_VALUE
                // A null current and a missing timestamp both count as Long.MIN_VALUE, and ties go
                // to the candidate. With both at 100, or both without timestamps, the candidate is
                // returned.
                return if ((candidate.message.timestamp ?: Long.MIN_VALUE) >= currentTimestamp) candidate else current
            }
            8 -> {
                val eventName = type as String
                // Unlike branches 2 and 9, friend_updated also refreshes here. If the fragment has
                // no activity, nothing is posted.
                if (eventName == "friend_request" || eventName == "friend_accepted" || eventName == "friend_updated") {
                    val fragment = target as ContactsFragment
                    fragment.activity?.runOnUiThread { fragment.refreshContacts() }
                }
            }
            9 -> {
                val eventName = type as String
                if (eventName == "friend_request" || eventName == "friend_accepted") {
                    val fragment = target as MeFragment
                    fragment.activity?.runOnUiThread { fragment.refresh() }
                }
            }
            else -> {
                val eventName = type as String
                val json = data as String
                val fragment = target as ConversationListFragment
                when (eventName) {
                    "room_deleted", "history_cleared" -> {
                        // A parse failure becomes null, so a bad payload skips the store clear and
                        // the UI task instead of throwing.
                        val event = try { ApiServiceFactory.gson.fromJson(json, RealtimeMessageDeletedEvent::class.java) } catch (_: Throwable) { null }
                        if (event != null) {
                            fragment.repository.messageStore.clearRoom(event.roomId)
                            // The cleared room's latest message is also dropped from the
                            // dispatcher's cache.
                            MessageEventDispatcher.latestMessages.remove(event.roomId)
                            fragment.activity?.runOnUiThread(RoomEventTask(fragment, eventName, event, 5))
                        }
                    }
                    "conversation_updated", "message_deleted", "friend_updated" -> {
                        fragment.activity?.runOnUiThread { fragment.loadConversations(false) }
                    }
                    "message", "message_updated" -> {
                        val event = try { ApiServiceFactory.gson.fromJson(json, RealtimeMessageEvent::class.java) } catch (_: Throwable) { null }
                        if (event != null) {
                            // The room is touched before the message is pushed. The store changes
                            // happen even when the fragment has no activity, in which case only
                            // the row update is skipped.
                            fragment.repository.messageStore.touchRoom(event.roomId)
                            fragment.repository.pushMessage(event.roomId, event.message)
                            fragment.activity?.runOnUiThread(RoomEventTask(fragment, event, eventName, 4))
                        }
                    }
                }
            }
        }
        return Unit
    }
}
