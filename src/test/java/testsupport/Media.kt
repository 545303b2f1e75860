package testsupport

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The device's media store (authority "media") for tests: rows of images and videos with their
 * bytes in files. The attachment sheet reads it; saving to the album writes to it.
 */
class DeviceMediaStore : ContentProvider() {
    class Item(val id: Long, val kind: String, var mime: String?, var name: String?, val file: File, val addedAt: Long, val durationMs: Long) {
        val bytes: ByteArray get() = file.readBytes()
    }

    val items = mutableListOf<Item>()
    private val dir by lazy { File(context!!.cacheDir, "device-media").apply { mkdirs() } }
    private var nextId = 1L

    override fun onCreate() = true

    /** Puts a photo or video on the device as the camera or a download would; returns its content URI. */
    fun add(kind: String, mime: String, bytes: ByteArray, durationMs: Long = 0): Uri {
        val item = Item(nextId++, kind, mime, null, File(dir, "m$nextId"), System.currentTimeMillis() / 1000 + nextId, durationMs)
        item.file.writeBytes(bytes)
        items += item
        return uriOf(item)
    }

    fun uriOf(item: Item): Uri = ContentUris.withAppendedId(
        if (item.kind == "video") MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id)

    private fun kindOf(uri: Uri) = if (uri.pathSegments.contains("video")) "video" else "images"

    private fun find(uri: Uri) = runCatching { ContentUris.parseId(uri) }.getOrNull()?.let { id -> items.firstOrNull { it.id == id } }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE)
        val cursor = MatrixCursor(columns)
        val rows = find(uri)?.let { listOf(it) } ?: items.filter { uri.pathSegments.contains("file") || it.kind == kindOf(uri) }
        rows.sortedByDescending { it.addedAt }.forEach { item ->
            cursor.addRow(columns.map<String, Any?> { column ->
                when (column) {
                    MediaStore.MediaColumns._ID -> item.id
                    MediaStore.Files.FileColumns.MEDIA_TYPE -> if (item.kind == "video") MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    MediaStore.MediaColumns.DURATION -> item.durationMs
                    MediaStore.MediaColumns.MIME_TYPE -> item.mime
                    MediaStore.MediaColumns.DISPLAY_NAME -> item.name
                    MediaStore.MediaColumns.DATE_ADDED -> item.addedAt
                    else -> null
                }
            }.toTypedArray())
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = find(uri)?.mime

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = Item(nextId++, kindOf(uri), values?.getAsString(MediaStore.MediaColumns.MIME_TYPE),
            values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), File(dir, "m$nextId"), System.currentTimeMillis() / 1000, 0)
        item.file.createNewFile()
        items += item
        return uriOf(item)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = if (find(uri) != null) 1 else 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (items.removeIf { it.id == find(uri)?.id }) 1 else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val item = find(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /** Installs an empty store for this test. */
        fun install(): DeviceMediaStore = Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
    }
}

/** Small real media files, and media sent by another user through the server. */
object Media {
    private val http = OkHttpClient()

    /** A PNG of [color], made with Bitmap.compress. */
    fun png(color: Int = Color.BLUE, width: Int = 8, height: Int = width): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** A one-pixel GIF. */
    val gif: ByteArray = byteArrayOf(
        0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0, 0, 0, 0, 0xff.toByte(), 0xff.toByte(),
        0xff.toByte(), 0x21, 0xf9.toByte(), 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b,
    )

    /** A second of silence as a playable WAV file (8 kHz, 16-bit mono). */
    fun wav(): ByteArray {
        val data = 16_000
        val out = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        return out.array()
    }

    /** Bytes standing for a short clip (the host can't encode video or audio). */
    fun clip(tag: String): ByteArray = ("clip:$tag:" + "x".repeat(200)).toByteArray()

    /** Uploads a file as the user holding [token] (POST api/media); the server's relative URL. */
    fun upload(token: String, name: String, mime: String, bytes: ByteArray): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType())).build()
        val request = Request.Builder().url(TestServer.server.baseUrl() + "api/media").post(body)
            .header("Authorization", "Bearer $token").build()
        http.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "upload: ${response.code}" }
            return com.google.gson.JsonParser.parseString(response.body!!.string()).asJsonObject.get("url").asString
        }
    }

    /** Sends a media message of [msgtype] into [roomId] as the user holding [token]; its event id. */
    fun send(token: String, roomId: String, msgtype: String, name: String, mime: String, bytes: ByteArray): String {
        val url = upload(token, name, mime, bytes)
        return TestServer.call("POST", "api/rooms/$roomId/messages", token, mapOf(
            "body" to name, "msgtype" to msgtype, "mediaUrl" to url, "fileName" to name, "mimeType" to mime,
            "fileSize" to bytes.size, "clientMessageId" to "peer-${System.nanoTime()}",
        )).getAsJsonObject("message").get("eventId").asString
    }

    /** A JSON list the API returns to the user holding [token]. */
    fun getArray(path: String, token: String): com.google.gson.JsonArray {
        val request = Request.Builder().url(TestServer.server.baseUrl() + path).header("Authorization", "Bearer $token").build()
        http.newCall(request).execute().use { return com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonArray }
    }

    /** The bytes the server serves for a media URL. */
    fun download(url: String): ByteArray {
        val full = if (url.startsWith("http")) url else TestServer.server.baseUrl() + url.trimStart('/')
        http.newCall(Request.Builder().url(full).build()).execute().use { return it.body!!.bytes() }
    }
}

/** A direct chat between a signed-in user and a peer acting through the server. */
class ChatRoom(val chat: ChatActivity, val roomId: String, val me: String, val peer: String, val peerToken: String) {
    /** The room's messages as [token]'s user sees them on the server, oldest first. */
    fun serverMessages(token: String = peerToken) =
        TestServer.call("GET", "api/rooms/$roomId/messages", token).getAsJsonArray("messages").map { it.asJsonObject }

    /** The view of the message [eventId] in the chat's list. */
    fun messageView(eventId: String): View {
        lateinit var view: View
        App.waitUntil {
            val index = chat.adapter.indexOfEvent(eventId)
            if (index >= 0) chat.messageRecyclerView.scrollToPosition(index)
            view = chat.messageRecyclerView.findViewHolderForAdapterPosition(index)?.itemView ?: return@waitUntil false
            true
        }
        return view
    }

    /** Answers the screen the chat started for a result, as the system does when it closes. */
    fun answer(resultCode: Int, data: Intent? = null): Intent {
        val started = startedForResult()
        shadowOf(chat).receiveResult(started, resultCode, data)
        return started
    }

    /** The intent of the screen the chat started last for a result. */
    fun startedForResult(): Intent {
        val started = shadowOf(chat).nextStartedActivityForResult.intent
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        return started
    }

    /** Hands the result [screen] finished with back to the chat that started it with [intent]. */
    fun returnFrom(screen: Activity, intent: Intent) =
        shadowOf(chat).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

    companion object {
        /**
         * Signs in, has a peer open a direct room with the user and write into it ([before] sends
         * more as the peer: room id, peer token), then opens the room from the conversation list.
         */
        fun open(before: (String, String) -> Unit = { _, _ -> }): ChatRoom {
            // FileProvider keeps each authority's roots in a static cache; every test here has
            // its own cache directory, so roots cached by an earlier test would not match.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            val me = TestServer.newName()
            App.signIn(me)
            val peer = TestServer.newName("peer")
            val peerToken = TestServer.register(peer)
            val roomId = TestServer.call("POST", "api/rooms/dm", peerToken, mapOf("target" to me)).get("room_id").asString
            TestServer.call("POST", "api/rooms/$roomId/messages", peerToken, mapOf("body" to "你好"))
            before(roomId, peerToken)
            val main = App.launch()
            val list = main.findViewById<RecyclerView>(R.id.traffic_entry_view)
            var row: View? = null
            App.waitUntil {
                row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { peer in texts(it) }
                row != null
            }
            row!!.performClick()
            val chat = App.next() as ChatActivity
            App.waitUntil { chat.messagesLoaded }
            return ChatRoom(chat, roomId, me, peer, peerToken)
        }

        fun texts(view: View): List<String> = when (view) {
            is android.widget.TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

/** The view on this screen showing [text]. */
fun Activity.viewWithText(text: String): View = findText(window.decorView, text) ?: error("no view shows \"$text\"")

fun findText(view: View, text: String): View? = when {
    view is android.widget.TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}

fun grantMediaPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
    android.Manifest.permission.RECORD_AUDIO,
)
