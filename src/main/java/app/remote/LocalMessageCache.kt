package app.remote

import android.content.Context
import app.chat.model.ChatMessage
import app.chat.model.RoomSummary
import app.chat.model.UpdateEvent

/**
 * The local copy of the signed-in account's rooms and messages: cached pages, locally deleted
 * events (tombstones), drafts, read markers and the sync cursor. One instance serves the process;
 * drafts and the cursor are kept per account in preferences, so they outlive the process.
 */
class LocalMessageCache private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("im_message_cache", Context.MODE_PRIVATE)
    private val messages = HashMap<String, LinkedHashMap<String, ChatMessage>>()
    private val deleted = HashMap<String, MutableSet<String>>()
    private val rooms = LinkedHashMap<String, RoomSummary>()

    private val accountKey: String
        get() = SessionStore(appContext).getMatrixUserId().orEmpty()

    private fun key(name: String, roomId: String? = null) = "$accountKey|$name" + (roomId?.let { "|$it" } ?: "")

    @Synchronized
    fun saveMessages(roomId: String, page: List<ChatMessage>) {
        val room = messages.getOrPut(roomId) { LinkedHashMap() }
        page.filterNot { isDeleted(roomId, it.eventId) }.forEach { room[it.eventId] = it }
        val sorted = room.values.sortedBy { it.timestamp ?: 0L }
        room.clear()
        sorted.forEach { room[it.eventId] = it }
    }

    @Synchronized
    fun getCachedMessages(roomId: String): List<ChatMessage> = messages[roomId]?.values?.toList().orEmpty()

    @Synchronized
    fun findMessage(eventId: String): ChatMessage? = messages.values.firstNotNullOfOrNull { it[eventId] }

    fun hasOlder(roomId: String): Boolean = getCachedMessages(roomId).isNotEmpty()

    @Synchronized
    fun isRoomInitialized(roomId: String): Boolean = messages.containsKey(roomId)

    @Synchronized
    fun isDeleted(roomId: String, eventId: String): Boolean = deleted[roomId]?.contains(eventId) == true

    /** Removes the message here only; the tombstone keeps later pages from bringing it back. */
    @Synchronized
    fun deleteMessage(roomId: String, eventId: String) {
        messages[roomId]?.remove(eventId)
        deleted.getOrPut(roomId) { HashSet() }.add(eventId)
    }

    @Synchronized
    fun clearRoom(roomId: String) {
        messages.remove(roomId)
    }

    fun isHiddenRoom(roomId: String): Boolean = prefs.getBoolean(key("hidden", roomId), false)

    fun touchRoom(roomId: String) {
        prefs.edit().remove(key("hidden", roomId)).apply()
    }

    fun markReadUpTo(roomId: String, eventId: String) {
        prefs.edit().putString(key("read", roomId), eventId).apply()
    }

    fun draftFor(roomId: String): String = prefs.getString(key("draft", roomId), "").orEmpty()

    suspend fun loadDraft(roomId: String): String = draftFor(roomId)

    fun saveDraft(roomId: String, text: String) {
        prefs.edit().putString(key("draft", roomId), text).apply()
    }

    fun getLastAckedPts(): Long = prefs.getLong(key("pts"), 0L)

    fun saveCurrentPts(pts: Long) {
        prefs.edit().putLong(key("pts"), pts).apply()
    }

    @Synchronized
    fun saveRooms(list: List<RoomSummary>) {
        rooms.clear()
        list.forEach { rooms[it.roomId] = it }
    }

    /** Applies synced events to the cached rooms, in order. */
    fun saveEvents(events: List<UpdateEvent>) {
        for (event in events) {
            val roomId = event.data.roomId ?: continue
            when (event.eventName) {
                "message", "message_updated" -> event.data.message?.let { saveMessages(roomId, listOf(it)) }
                "message_deleted" -> event.data.eventId?.let { eventId ->
                    synchronized(this) { messages[roomId]?.remove(eventId) }
                }
                "history_cleared", "room_deleted" -> clearRoom(roomId)
            }
        }
    }

    companion object {
        @Volatile
        private var instance: LocalMessageCache? = null

        fun get(context: Context): LocalMessageCache =
            instance ?: synchronized(this) { instance ?: LocalMessageCache(context).also { instance = it } }
    }
}
