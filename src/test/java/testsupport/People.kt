package testsupport

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import app.intent.ChatIntents
import app.remote.SessionStore
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.ProfileActivity
import com.cysara.xiuliao.R

/** Helpers for the people and groups tests: the signed-in user's token, friends made over the API, list rows. */
object People {
    private val http = OkHttpClient()

    /** The access token of the user signed in on this device. */
    fun token(activity: Activity): String = SessionStore(activity).getToken()!!

    /** GETs a path that answers with a JSON list, as the user holding [token]. */
    fun list(path: String, token: String): JsonArray {
        val request = Request.Builder().url(TestServer.server.baseUrl() + path).header("Authorization", "Bearer $token").build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "GET $path: ${response.code} $text" }
            return JsonParser.parseString(text).asJsonArray
        }
    }

    /** The signed-in user's name. */
    fun name(activity: Activity): String = SessionStore(activity).getUsername()!!

    /** Makes two users friends over the API: one asks, the other asks back (the server takes that as accepting). */
    fun befriend(token: String, other: String, otherToken: String, me: String) {
        TestServer.call("POST", "api/friends", token, mapOf("target" to other))
        TestServer.call("POST", "api/friends", otherToken, mapOf("target" to me))
    }

    /** Opens the contacts tab of the main screen, the way a user taps it. */
    fun contactsTab(main: Activity): Activity {
        (main as MainActivity).bottomNavigation.selectedItemId = R.id.nav_rooms
        return main
    }

    /** The rows a list shows once laid out, waiting until there are at least [count]. */
    fun rows(list: RecyclerView, count: Int = 1): List<View> {
        App.waitUntil { list.requestLayout(); list.childCount >= count }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The dialog the app showed last, once it is showing. */
    fun dialog(): AlertDialog {
        App.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The first text field in [view]'s tree. */
    fun field(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { field(view.getChildAt(it)) }
        else -> null
    }

    /** A group made over the API by the user holding [token], with [members] (usernames); its room id. */
    fun group(token: String, name: String, members: List<String>): String =
        TestServer.call("POST", "api/rooms/group", token, mapOf("name" to name, "members" to members)).get("room_id").asString

    /** Opens a room's chat with the app's own intent, then its profile by a tap on the title, as a user does. */
    fun profile(roomId: String, title: String): ProfileActivity {
        val chat = App.open(ChatIntents.chatIntent(RuntimeEnvironment.getApplication(), roomId, title, 0, null)) as ChatActivity
        chat.chatTitleText.performClick()
        return App.settle(App.next()) as ProfileActivity
    }

    /** The platform dialog (android.app.AlertDialog) the app showed last, once it is showing. */
    fun platformDialog(): android.app.AlertDialog {
        App.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Taps the item titled [title] in the popup menu the app showed last. */
    fun popupItem(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()!!
        val menu = popup.menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }
}
