package testsupport

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Screen-to-screen moves that come back to an earlier screen, and the dialogs a user taps in. */
object MoneyScreens {
    private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()

    /** Opens the activity the app started last, keeping it so [back] can return to it. */
    @Suppress("UNCHECKED_CAST")
    fun next(): Activity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        App.waitUntil { intent = app.nextStartedActivity; intent != null }
        val cls = Class.forName(intent!!.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** Returns to [screen] once the screen above it has finished, as the system resumes it. */
    fun back(screen: Activity): Activity {
        controllers.getValue(screen).pause().resume()
        return screen
    }

    /** The dialog shown last. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Waits for a dialog other than [before] to show, and returns it. */
    fun newDialog(before: Dialog?): Dialog {
        App.waitUntil { dialog().let { it != null && it !== before && it.isShowing } }
        return dialog()!!
    }

    /** Taps item [index] of the list dialog shown last. */
    fun pick(index: Int) {
        val list: ListView = (dialog() as AlertDialog).listView
        list.performItemClick(list.getChildAt(index) ?: list, index, list.adapter.getItemId(index))
    }

    /** The items of the list dialog shown last. */
    fun items(): List<String> = (dialog() as AlertDialog).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** Taps the dialog's confirming button. */
    fun confirm() {
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
}

/** Taps the view a user taps to reach the visible text [text] under [root] (a list row, a message). */
fun tapText(root: android.view.View, text: String) {
    var target: android.view.View? = null
    App.waitUntil { target = findShownText(root, text); target != null }
    var v: android.view.View? = target
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? android.view.View
    checkNotNull(v) { "nothing to tap at \"$text\"" }.performClick()
}

private fun findShownText(v: android.view.View, text: String): android.view.View? = when {
    !v.isShown -> null
    v is TextView && v.text.toString().contains(text) -> v
    v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findShownText(v.getChildAt(it), text) }
    else -> null
}
