// Library-internal branches split out of ModeCallback.kt that nothing in the app reaches, kept out of the build.
package app.ui.insets

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import analytics.EventStamp
import analytics.MetricsCollector

import app.adapter.AvailabilityFetcher
import app.chat.CoroutineLauncher
import app.chat2.AvatarUploadAction
import app.chat3.FriendEventRef
import app.dispatch.DispatchTask
import app.runner.ImageAvailableListener
import app.runner.ImageSource
import app.ui.KeyExchangeUtils

import camera.CameraTask
import camera.CompletionListener
import camera.SessionController
import camera.ToggleBinding

import captions.CaptionGroup

import com.cysara.xiuliao.AccountCenterActivity
import com.cysara.xiuliao.AddPayoutAccountActivity
import com.cysara.xiuliao.IncomingCallActivity

import events.ListenerEvent
import format.FormatInfo
import futures.CompleterResolver
import futures.FutureCompleter
import images.ImageLoaders
import images.request.ImageRequestBuilder
import player.PlaybackError
import player.PlayerEvents
import player.TrackInfo
import results.PermissionResultCallback
import results.ResultPayload

import java.util.concurrent.Executor

/**
 * Mode-switched callback shared by activity results, image availability,
 * future completers and player/metrics events.
 */
class ModeCallback(val mode: Int, val target: Any?) : ListenerEvent, PermissionResultCallback, CompleterResolver, ImageAvailableListener {

    override fun onImageAvailable(source: ImageSource) {
        val ctrl = target as ToggleBinding
        // Only a non-null image reaches the buffer; an IllegalStateException while acquiring it is
        // logged and swallowed.
        try {
            val latest = source.acquireLatest()
            if (latest != null) {
                ctrl.imageBuffer.enqueue(latest)
                return
            }
        } catch (e: IllegalStateException) {
            KeyExchangeUtils.logWarning("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
        }
    }

    override fun invoke(event: Any?) {
        when (mode) {
            0 -> (event as PlayerEvents).onCaptions(target as CaptionGroup)
            1 -> (event as PlayerEvents).onParametersChanged((target as PlayerHolder).owner.parameters)
            2 -> (event as PlayerEvents).onTracksChanged(target as TrackInfo)
            3 -> (event as PlayerEvents).onFormatInfo(target as FormatInfo)
            5 -> (event as MetricsCollector).pendingError = target as PlaybackError
            // Counts accumulate across events instead of replacing earlier totals.
            6 -> {
                (event as MetricsCollector).let { collector ->
                    val stats = target as DecoderStats
                    collector.droppedFrames = collector.droppedFrames + stats.droppedBuffers
                    collector.renderedFrames = collector.renderedFrames + stats.renderedBuffers
                }
            }
            else -> {
                // Any unlisted mode, such as 4 or 7, reaches here and changes nothing on the
                // collector.
                event as MetricsCollector
            }
        }
    }

    override fun attach(completer: FutureCompleter): Any? {
        return when (mode) {
            // Modes 13 and 15 hand the completer to work on the target's executor and return at
            // once; the string is only a label.
            13 -> {
                val controller = target as SessionController
                val task = DispatchTask(28, controller, completer)
                controller.executor.execute(task)
                "updateSessionConfigAsync"
            }
            15 -> {
                val fetcher = target as AvailabilityFetcher
                (fetcher.executor as Executor).execute(CameraTask(4, fetcher, completer))
                "FetchData for CameraAvailability"
            }
            else -> {
                // Any other mode only stores the completer on the listener; nothing here completes
                // it.
                val listener = target as CompletionListener
                listener.completer = completer
                "RequestCompleteListener[$listener]"
            }
        }
    }

    /**
     * Argument order differs from the primary constructor; the stamp is dropped.
     */
    constructor(eventStamp: EventStamp, target: Any?, mode: Int) : this(mode, target)

    /**
     * Fixes mode 7, so invoke only casts its event; stamp and timestamp are dropped.
     */
    constructor(eventStamp: EventStamp, target: Any?, timestamp: Long) : this(7, target)
}
