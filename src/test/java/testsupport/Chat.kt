package testsupport

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chat3.RichMessageViewHolder
import app.remote.SessionStore
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.R
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Rooms, messages and menus of the chat screen, driven the way a user drives them. */
object Chat {
    /** A second user, acting through the server's HTTP API. */
    class Peer(val name: String = TestServer.newName("peer")) {
        val token = TestServer.register(name)
        val id: Long = call("GET", "api/auth/me").get("id").asLong

        fun call(method: String, path: String, body: Any? = null): JsonObject =
            TestServer.call(method, path, token, body ?: emptyMap<String, Any>().takeIf { method == "POST" || method == "PUT" })

        fun dm(other: String): String = call("POST", "api/rooms/dm", mapOf("target" to other)).get("room_id").asString

        fun group(title: String, vararg members: String): String =
            call("POST", "api/rooms/group", mapOf("name" to title, "members" to members.toList())).get("room_id").asString

        /** Sends a text and returns its event id. */
        fun send(roomId: String, body: String): String =
            call("POST", "api/rooms/$roomId/messages", mapOf("body" to body)).getAsJsonObject("message").get("eventId").asString

        /** The room's messages as this user sees them, oldest first. */
        fun messages(roomId: String): List<JsonObject> =
            call("GET", "api/rooms/$roomId/messages?limit=200").getAsJsonArray("messages").map { it.asJsonObject }
    }

    /** Signs [name], registered already, in through the login screen and returns the main screen. */
    fun signIn(name: String): Activity {
        App.launch().findViewById<TextView>(R.id.cancelButton).performClick()
        val login = App.next()
        login.findViewById<TextView>(R.id.usernameInput).text = name
        login.findViewById<TextView>(R.id.passwordInput).text = TestServer.PASSWORD
        login.findViewById<TextView>(R.id.loginButton).performClick()
        return App.next()
    }

    /** The signed-in user's access token, for acting as that user from another device. */
    fun myToken(): String = SessionStore(RuntimeEnvironment.getApplication()).getToken()!!

    /** An open chat screen over [under]; [leave] presses back and the system returns to [under]. */
    class Room(private val controller: ActivityController<ChatActivity>, private val under: Activity) {
        val chat: ChatActivity get() = controller.get()

        fun leave() {
            chat.findViewById<View>(R.id.chatBackButton).performClick()
            controller.pause()
            step(under, "performRestart", from(Boolean::class.javaPrimitiveType, true))
            step(under, "performResume", from(Boolean::class.javaPrimitiveType, false), from(String::class.java, "resume"))
            controller.stop().destroy()
        }
    }

    /** Runs one lifecycle step of an activity started without a controller the test holds. */
    private fun step(activity: Activity, name: String, vararg args: ClassParameter<*>) {
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, activity, name, *args)
    }

    /** Taps the room titled [title] in the main screen's conversation list. */
    fun openRoom(main: Activity, title: String): Room {
        val list = main.findViewById<RecyclerView>(R.id.traffic_entry_view)
        var row: View? = null
        App.waitUntil {
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { find(it, title) != null }
            row != null
        }
        row!!.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        App.waitUntil { intent = app.nextStartedActivity; intent != null }
        // The system pauses the screen underneath, shows the chat, then stops the one it covers.
        step(main, "performPause")
        val room = Room(Robolectric.buildActivity(ChatActivity::class.java, intent).setup(), main)
        step(main, "performStop", from(Boolean::class.javaPrimitiveType, false), from(String::class.java, "stop"))
        return room
    }

    /** The bodies the list holds, oldest first. */
    fun bodies(chat: ChatActivity): List<String?> = chat.adapter.messages.map { it.body }

    /** Brings the message with [body] on screen and returns its row. */
    fun row(chat: ChatActivity, body: String): RichMessageViewHolder {
        val index = chat.adapter.messages.indexOfFirst { it.body == body }
        check(index >= 0) { "no message $body in ${bodies(chat)}" }
        chat.messageRecyclerView.scrollToPosition(index)
        var holder: RichMessageViewHolder? = null
        App.waitUntil { holder = chat.messageRecyclerView.findViewHolderForAdapterPosition(index) as RichMessageViewHolder?; holder != null }
        return holder!!
    }

    /** Long-presses the message with [body] and picks [action] from its menu. */
    fun messageAction(chat: ChatActivity, body: String, action: String) {
        row(chat, body).bodyView.performLongClick()
        pick(listIn(dialog().window!!.decorView)!!, action)
    }

    /** The dialog shown last. */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps a button of the dialog shown last (DialogInterface.BUTTON_POSITIVE, ...). */
    fun dialogButton(which: Int) {
        val dialog = dialog()
        val button = (dialog as? AlertDialog)?.getButton(which) ?: (dialog as android.app.AlertDialog).getButton(which)
        button.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Taps the list item [item] of a list dialog or popup. */
    fun pick(list: ListView, item: String) {
        val index = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == item }
        check(index != null) { "no item $item" }
        list.performItemClick(null, index, list.adapter.getItemId(index))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Taps [item] in the popup menu the screen shows last. */
    fun pickPopup(activity: Activity, item: String) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val views = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        val list = views.asReversed().firstNotNullOf { listIn(it) }
        pick(list, item)
    }

    private fun listIn(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listIn(view.getChildAt(it)) }
        else -> null
    }

    /** Taps the view showing [text] on [activity] (its row, when the row takes the tap). */
    fun click(activity: Activity, text: String) {
        var view: View = find(activity.window.decorView, text)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /** Hands the result [from] finished with to [to], the screen that started it for a result. */
    fun returnResult(from: Activity, to: Activity) {
        val shadow = shadowOf(from)
        check(from.isFinishing) { "${from.javaClass.simpleName} is still open" }
        shadowOf(to).receiveResult(from.intent, shadow.resultCode, shadow.resultIntent)
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
