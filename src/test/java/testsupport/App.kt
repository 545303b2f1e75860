package testsupport

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.R
import com.cysara.xiuliao.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlinx.coroutines.job

/** Drives the app the way a user does: from the launcher, screen to screen, against [TestServer]. */
object App {
    init {
        TestServer.server
    }

    /** Lets the main looper run, and background work with it, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Starts the launcher activity and returns the screen it routes to. */
    fun launch(): Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return next(splash)
    }

    /** Opens the activity that [from] started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity? = null, timeoutMs: Long = 10_000): Activity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        waitUntil(timeoutMs) { intent = app.nextStartedActivity; intent != null }
        return open(intent!!)
    }

    fun open(intent: Intent): Activity = openScreen(intent)

    /**
     * Registers [name] on the server, then signs in the way a user does (launcher, register
     * screen's cancel, login screen) and returns the main screen.
     */
    fun signIn(name: String = TestServer.newName()): Activity {
        TestServer.register(name)
        val register = launch()
        register.findViewById<TextView>(R.id.cancelButton).performClick()
        val login = next()
        login.findViewById<TextView>(R.id.usernameInput).text = name
        login.findViewById<TextView>(R.id.passwordInput).text = TestServer.PASSWORD
        login.findViewById<TextView>(R.id.loginButton).performClick()
        return next()
    }

    /** Waits until the loads that [screen] started on opening have all finished. */
    fun settle(screen: Activity): Activity {
        val jobs = (screen as LifecycleOwner).lifecycleScope.coroutineContext.job
        waitUntil { jobs.children.none() }
        return screen
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The texts a user sees on [activity], top to bottom. */
    fun texts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)
}

/** Builds and resumes the activity [intent] names, as the system would. */
@Suppress("UNCHECKED_CAST")
fun openScreen(intent: Intent): Activity {
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
