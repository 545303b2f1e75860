package testsupport

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Moves the app's screens through their lifecycle the way the system does when a user leaves a
 * screen, comes back to it, or sends the app to the background; and finds what a user taps.
 */
object Screens {
    private val started = LinkedHashSet<Activity>()
    private val resumed = LinkedHashSet<Activity>()
    private val alive = LinkedHashSet<Activity>()

    /**
     * Starts following the activities of this test's application; call before the app starts.
     * Also forgets the file-sharing roots FileProvider keeps per process, which point into the
     * previous test's data directory.
     */
    fun track() {
        started.clear(); resumed.clear(); alive.clear()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { alive += a }
            override fun onActivityStarted(a: Activity) { started += a }
            override fun onActivityResumed(a: Activity) { resumed += a }
            override fun onActivityPaused(a: Activity) { resumed -= a }
            override fun onActivityStopped(a: Activity) { started -= a }
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) { alive -= a }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun controller(activity: Activity): ActivityController<Activity> =
        ShadowActivity::class.java.getDeclaredField("controller").run {
            isAccessible = true
            get(shadowOf(activity)) as ActivityController<Activity>
        }

    /** Opens the screen [from] started, which covers [from] as the system would. */
    fun leave(from: Activity): Activity {
        controller(from).pause()
        val next = App.next()
        controller(from).stop()
        return next
    }

    /** Closes [from] and shows [to] again. */
    fun back(from: Activity, to: Activity) {
        from.finish()
        controller(from).pause()
        controller(to).restart().resume()
        controller(from).stop().destroy()
    }

    /** The user leaves the app: every started screen pauses and stops. */
    fun background() {
        resumed.toList().forEach { controller(it).pause() }
        started.toList().forEach { controller(it).stop() }
    }

    /** The user returns to the app, on [activity]. */
    fun foreground(activity: Activity) {
        controller(activity).restart().resume()
    }

    /** Ends the test's app: no screen stays registered for live events. */
    fun closeAll() {
        resumed.toList().forEach { runCatching { controller(it).pause() } }
        started.toList().forEach { runCatching { controller(it).stop() } }
        alive.toList().forEach { runCatching { controller(it).destroy() } }
    }

    /** The visible view showing exactly [text]. */
    fun viewWithText(root: View, text: String): View? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text?.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
        else -> null
    }

    /** The list row (a RecyclerView item) that shows [text], or null. */
    fun row(activity: Activity, text: String): View? {
        var view = viewWithText(activity.window.decorView, text) ?: return null
        while (view.parent !is RecyclerView) view = view.parent as? View ?: return null
        return view
    }

    /** The texts of the row that shows [text]; empty when no row shows it. */
    fun rowTexts(activity: Activity, text: String): List<String> {
        val row = row(activity, text) ?: return emptyList()
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(row)
    }

    /** Taps the item titled [title] in the pop-up menu shown last. */
    fun popupClick(title: String) {
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val item = (0 until menu.size()).map(menu::getItem).first { it.title.toString() == title }
        // What the menu does when the item is tapped: its own listener, else the menu's.
        item.javaClass.getMethod("invoke").invoke(item)
    }

    /** The titles of the pop-up menu shown last. */
    fun popupTitles(): List<String> {
        val menu = ShadowPopupMenu.getLatestPopupMenu()?.menu ?: return emptyList()
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    private val http = OkHttpClient()

    /** GET [path] as the user holding [token], for the API's list replies. */
    fun list(path: String, token: String): JsonArray {
        val request = Request.Builder().url(TestServer.server.baseUrl() + path).header("Authorization", "Bearer $token").build()
        http.newCall(request).execute().use { return Gson().fromJson(it.body!!.string(), JsonArray::class.java) }
    }
}
