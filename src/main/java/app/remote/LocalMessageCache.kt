package app.remote

import android.content.Context
import androidx.room.Room
import app.chat.model.ChatMessage
import app.chat.model.RoomSummary
import app.chat.model.UpdateEvent
import app.net.ApiServiceFactory
import cache.CachedMessageRow
import com.cysara.xiuliao.data.cache.MessageCacheDatabase

/**
 * The local copy of the signed-in account's rooms and messages: cached pages and locally deleted
 * events (tombstones) in the Room database [MessageCacheDatabase], drafts, read markers and the
 * sync cursor per account in preferences. One instance serves the process; all of it outlives the
 * process.
 */
class LocalMessageCache private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("im_message_cache", Context.MODE_PRIVATE)
    private val database = database(appContext)
    private val dao = database.cacheDao()
    private val gson = ApiServiceFactory.gson
    private val rooms = LinkedHashMap<String, RoomSummary>()

    private val accountKey: String
        get() = SessionStore(appContext).getMatrixUserId().orEmpty()

    private fun key(name: String, roomId: String? = null) = "$accountKey|$name" + (roomId?.let { "|$it" } ?: "")

    private fun message(row: CachedMessageRow) = gson.fromJson(row.payload, ChatMessage::class.java)

    /** Stores a page; messages deleted on this device stay deleted. */
    fun saveMessages(roomId: String, page: List<ChatMessage>) {
        val account = accountKey
        val rows = page.map { CachedMessageRow(account, roomId, it.eventId, it.timestamp ?: 0L, gson.toJson(it)) }
        database.runInTransaction(Runnable {
            rows.forEach { dao.update(account, roomId, it.eventId, it.timestamp, it.payload) }
            dao.insertNew(rows)
        })
    }

    fun getCachedMessages(roomId: String): List<ChatMessage> = dao.messages(accountKey, roomId).map(::message)

    fun findMessage(eventId: String): ChatMessage? = dao.find(accountKey, eventId)?.let(::message)

    fun hasCachedMessages(roomId: String): Boolean = dao.messageCount(accountKey, roomId) > 0

    fun isRoomInitialized(roomId: String): Boolean = dao.count(accountKey, roomId) > 0

    fun isDeleted(roomId: String, eventId: String): Boolean = dao.tombstones(accountKey, roomId, eventId) > 0

    /** Removes the message here only; the tombstone keeps later pages from bringing it back. */
    fun deleteMessage(roomId: String, eventId: String) {
        dao.put(CachedMessageRow(accountKey, roomId, eventId, 0L, null))
    }

    fun clearRoom(roomId: String) {
        dao.clearRoom(accountKey, roomId)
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
                "message_deleted" -> event.data.eventId?.let { dao.remove(accountKey, roomId, it) }
                "history_cleared", "room_deleted" -> clearRoom(roomId)
            }
        }
    }

    companion object {
        @Volatile
        private var instance: LocalMessageCache? = null

        fun get(context: Context): LocalMessageCache =
            instance ?: synchronized(this) { instance ?: LocalMessageCache(context).also { instance = it } }

        /** The process's database; small reads, so callers on the main thread may use it too. */
        fun database(context: Context): MessageCacheDatabase = MessageCacheDatabase.instance ?: synchronized(this) {
            MessageCacheDatabase.instance ?: Room.databaseBuilder(context.applicationContext, MessageCacheDatabase::class.java, "message_cache.db")
                .allowMainThreadQueries().build().also { MessageCacheDatabase.instance = it }
        }
    }
}
