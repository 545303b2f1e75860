/*
 * Counts started activities to detect when the app as a whole enters or leaves the foreground. The
 * first start after zero increments the shared ImApp.activeCount and restarts RealtimeManager, and
 * the last stop decrements that count again. Each increment here is therefore paired with at most
 * one decrement, as long as the platform delivers start and stop in matching pairs.
 */
package app.chat2

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cysara.xiuliao.ImApp
import app.realtime.RealtimeManager
import kotlin.ranges.coerceAtLeast

class AppForegroundTracker(
    private val app: ImApp,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities between onStart and onStop; only its transitions through zero matter.
     */
    private var startedCount = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        val becameForeground = startedCount == 0
        startedCount++
        if (becameForeground) {
            ImApp.activeCount.incrementAndGet()
            // Calling stop before start means start never runs on a manager this tracker last left
            // started.
            RealtimeManager.stop()
            RealtimeManager.start(app)
        }
    }

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        val wasForeground = startedCount > 0
        // Clamping at zero absorbs a stop with no matching start: 0 stays 0, and because
        // wasForeground is false, activeCount is not decremented.
        startedCount = (startedCount - 1).coerceAtLeast(0)
        // Leaving the foreground ends the count that entering it started.
        if (wasForeground && startedCount == 0) {
            ImApp.activeCount.decrementAndGet()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
