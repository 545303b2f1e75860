/*
 * A Runnable that carries three untyped arguments and an integer code, and on run dispatches on
 * that code to one unrelated job: a media-cache or
 * conversation-list update. Each branch casts the arguments to the types it expects, so a caller
 * must pass them in that order and those types, or run throws ClassCastException. Codes 3 and 4
 * have their own branches. Any other code falls to the deletion handler for the conversation list.
 */
package app.ui2

import android.content.Context
import app.chat.model.RealtimeMessageDeletedEvent
import app.chat.model.RealtimeMessageEvent
import app.chat.model.ConversationItem
import app.chat3.ConversationListFragment
import app.media.MediaCache
import app.media.PendingCallbackRunner
import app.ui.KeyExchangeUtils
import java.util.concurrent.TimeUnit

class RoomEventTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            // Code 3 takes the thumbnail of the video at a url, then hands the result to every
            // waiter queued under that url.
            3 -> {
                val context = first as Context
                val url = second as String
                val source = third as Pair<java.io.File?, android.net.Uri?>
                var file: java.io.File? = null
                if (MediaCache.playbackGateCount.get() <= 0 &&
                    runCatching { MediaCache.lock.tryLock(15L, TimeUnit.SECONDS) }.getOrDefault(false)) {
                    try {
                        // Checked again after locking, because a player may have opened during the
                        // wait.
                        if (MediaCache.playbackGateCount.get() <= 0) {
                            file = MediaCache.extractThumbnail(context, url, source.first, source.second)
                        }
                    } finally {
                        MediaCache.lock.unlock()
                    }
                }
                // Waiters are removed under the monitor, so each list is delivered only once.
                // Delivery still happens with a null file when no fetch took place.
                val pending = synchronized(MediaCache.monitor) {
                    MediaCache.pending.remove(url) ?: emptyList()
                }
                if (pending.isNotEmpty()) {
                    MediaCache.handler.post(PendingCallbackRunner(pending, file, 0))
                }
            }
            4 -> {
                val fragment = first as ConversationListFragment
                val event = second as RealtimeMessageEvent
                val isMessage = (third as String) == "message"
                val message = event.message
                // Falls back to the current time when the message carries no timestamp.
                val timestamp = message.timestamp ?: System.currentTimeMillis()
                val conversation = fragment.conversations.firstOrNull { it.roomId == event.roomId }
                // Uses the body when present, else a placeholder chosen by msgtype, else an empty
                // string, so the value is always non-null.
                val previewBody = message.body ?: when (message.msgtype) {
                    "m.image" -> "[图片]"
                    "m.video" -> "[视频]"
                    "m.audio" -> "[语音]"
                    "m.album" -> "[相册]"
                    "m.gif" -> "[GIF 动态图]"
                    else -> ""
                }
                // A preview counts as grouped only for a known room that is not direct.
                val grouped = conversation != null && !conversation.direct
                val preview = fragment.buildPreviewText(message.sender, message.senderName, previewBody, grouped)
                // Unread grows only for "message" events sent by someone else to a room that is
                // not the active one.
                val incrementUnread = isMessage &&
                        !fragment.repository.isCurrentUser(message.sender) &&
                        KeyExchangeUtils.activeRoomId != event.roomId
                @Suppress("UNCHECKED_CAST") val items = fragment.adapter.items as MutableList<ConversationItem>
                val index = items.indexOfFirst { it.id == event.roomId }
                // A room missing from the adapter triggers a reload instead of an insert.
                if (index < 0) {
                    fragment.loadConversations(false)
                } else {
                    val room = items[index]
                    // When the event is already the room's last one, only the preview text can
                    // change.
                    if (room.lastEventId == message.eventId) {
                        if (room.preview != preview) {
                            items[index] = room.copy(preview = preview)
                            fragment.adapter.notifyItemChanged(index)
                        }
                    } else if (timestamp > room.lastMessageTs) {
                        val updated = room.copy(
                            preview = preview,
                            time = app.chat3.ChatUtils.formatTime(timestamp),
                            unreadCount = if (incrementUnread) room.unreadCount + 1 else room.unreadCount,
                            lastMessageTs = timestamp,
                            lastEventId = message.eventId
                        )
                        items.removeAt(index)
                        // Unpinned rooms go right after the last pinned one
                        val unpinnedStart = if (!updated.pinned) items.indexOfLast { it.pinned } + 1 else 0
                        items.add(maxOf(unpinnedStart, 0), updated)
                        // A whole-list notify is used because the item's position may have moved.
                        fragment.adapter.notifyDataSetChanged()
                    }
                }
            }
            else -> {
                // Here second selects between dropping the room entirely ("room_deleted") and
                // clearing its summary fields and unread count.
                val isRoomDeleted = (second as String) == "room_deleted"
                val fragment = first as ConversationListFragment
                val event = third as RealtimeMessageDeletedEvent
                fragment.conversations = if (isRoomDeleted) {
                    fragment.conversations.filter { it.roomId != event.roomId }
                } else {
                    fragment.conversations.map { room ->
                        if (room.roomId == event.roomId) {
                            room.copy(
                                lastMessageBody = null,
                                unreadCount = 0,
                                avatarUrl = null,
                                mentioned = false,
                                lastMessageSender = null
                            )
                        } else {
                            room
                        }
                    }
                }
                // The list is redrawn from local state right away, then reloaded.
                fragment.renderConversations()
                fragment.loadConversations(false)
            }
        }
    }
}
