/*
 * Parses incoming realtime events to keep a per-room cache of the latest message event, then
 * forwards the raw event name and JSON to every registered listener. Cache updates happen before
 * the broadcast, so listeners reading latestMessages see the state after this event. A payload
 * that fails to parse leaves the cache untouched but is still broadcast.
 */
package app.realtime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import app.chat.model.RealtimeMessageDeletedEvent
import app.chat.model.RealtimeMessageEvent
import app.net.ApiServiceFactory

object MessageEventDispatcher {

    // ── 广播监听器 ──
    private val listeners = CopyOnWriteArraySet<(String, String) -> Any?>()

    // ── 按 roomId 缓存的最新消息事件 ──
    val latestMessages = ConcurrentHashMap<String, RealtimeMessageEvent>()

    fun addListener(listener: (String, String) -> Any?) {
        listeners.add(listener)
    }

    fun removeListener(listener: (String, String) -> Any?) {
        listeners.remove(listener)
    }

    fun dispatch(eventName: String, data: String) {
        // ── 解析并更新对应 room 的缓存 ──
        if (eventName == "message_deleted") {
            // A parse failure becomes null through runCatching, so a malformed payload skips the
            // cache step instead of throwing.
            runCatching { ApiServiceFactory.gson.fromJson(data, RealtimeMessageDeletedEvent::class.java) }
                .getOrNull()?.let { event ->
                    latestMessages.computeIfPresent(event.roomId) { _, last ->
                        if (last.message.eventId == event.eventId) null else last
                    }
                }
        }
        if (eventName == "message" || eventName == "message_updated") {
            runCatching { ApiServiceFactory.gson.fromJson(data, RealtimeMessageEvent::class.java) }
                .getOrNull()?.let { event ->
                    latestMessages.compute(event.roomId) { _, _ ->
                        event
                    }
                }
        }
        // ── 广播给所有 listener ──
        for (listener in listeners) {
            // Listeners get the unparsed JSON. Iterating the copy-on-write set uses a snapshot, so
            // a listener may add or remove listeners during dispatch without errors.
            listener(eventName, data)
        }
    }
}
