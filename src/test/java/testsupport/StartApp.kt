package testsupport

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import com.cysara.xiuliao.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (see README): launches the app from its launcher activity against the server
 * that -Dapi.base.url names, prints each screen that comes up with its visible texts, and saves a
 * PNG of the screen it rests on. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            println("== ${screen.javaClass.simpleName}: ${visibleTexts(screen.window.decorView).joinToString(" | ")}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val next = app.nextStartedActivity ?: break
            screen = openScreen(next)
        }
        val png = File(System.getProperty("start.png", "target/start-screen.png")).absoluteFile
        runCatching { screen.window.decorView.drawToBitmap() }
            .onSuccess { bitmap -> png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }; println("saved $png") }
            .onFailure { println("no picture: $it") }
    }
}
