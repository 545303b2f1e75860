/*
 * Wraps one untyped helper object and reads it differently depending on which method is called. It
 * can act as a camera dynamic-range wrapper, a config source, a CoordinatorLayout insets listener,
 * or an event-stream failure handler. Each method casts helper to its own type, so an instance
 * works only through the method that matches the object it was built with. The Int constructor
 * picks the helper by code.
 */
package app.ui2

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.DynamicRangeProfiles
import android.os.Build
import android.view.View
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk
import androidx.camera.camera2.internal.compat.quirk.SmallDisplaySizeQuirk
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.chat.CoroutineLauncher
import app.data.RequestListenerHelper
import app.dynamicrange.DefaultDynamicRanges
import app.dynamicrange.DynamicRangeProfilesWrapper
import app.layout.CoordinatorParams
import app.network.ErrorResponse
import app.quirks.QuirkRegistry
import app.realtime.EventStreamClient
import app.realtime.RefreshSuspendTask
import app.runner.ConfigProvider
import app.runner.RunnerConfig
import app.stream.BinaryBitmap
import app.ui.KeyExchangeUtils
import app.view.InsetsListener
import app.view.WindowInsetsWrapper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.EmptyCoroutineContext

open class CompatWrapper(var helper: Any?) : InsetsListener, ConfigProvider {

    companion object {
        @JvmStatic
        fun fromCameraCharacteristics(characteristics: CharacteristicsWrapper): CompatWrapper {
            val sdkInt = Build.VERSION.SDK_INT
            val wrapped = if (sdkInt >= 33) {
                (characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES) as DynamicRangeProfiles?)?.let {
                    KeyExchangeUtils.checkArgument(
                        "DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.",
                        sdkInt >= 33
                    )
                    CompatWrapper(DynamicRangeProfilesWrapper(it))
                }
            } else null
            return wrapped ?: DefaultDynamicRanges.instance
        }
    }

    /**
     * Codes 7 and 8 look up registered quirks, 13 gives a null helper, and any other code gives a
     * new empty list.
     */
    constructor(i: Int) : this(when (i) {
        7 -> QuirkRegistry.quirks.get(SmallDisplaySizeQuirk::class.java)
        8 -> QuirkRegistry.quirks.get(ExtraSupportedSurfaceCombinationsQuirk::class.java)
        13 -> null
        else -> CopyOnWriteArrayList<Any?>()
    })

    constructor() : this(null)

    override fun getConfig(): RunnerConfig = helper as RunnerConfig

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsWrapper): WindowInsetsWrapper {
        val coordinatorLayout = helper as CoordinatorLayout
        // Identical insets are ignored, so repeated dispatches cause no extra layout pass.
        if (coordinatorLayout.mLastInsets != insets) {
            coordinatorLayout.mLastInsets = insets
            // A positive hasVoice() turns on the status bar background. Drawing is skipped only
            // when neither that nor a view background exists.
            val hasTopInset = insets.hasVoice() > 0
            coordinatorLayout.mDrawStatusBarBackground = hasTopInset
            coordinatorLayout.setWillNotDraw(!hasTopInset && coordinatorLayout.background == null)
            val impl = insets.impl
            if (!impl.useWindowInsets()) {
                val childCount = coordinatorLayout.childCount
                for (i in 0 until childCount) {
                    val childAt = coordinatorLayout.getChildAt(i)
                    if (childAt.fitsSystemWindows) {
                        if ((childAt.layoutParams as CoordinatorParams).behavior != null && impl.useWindowInsets()) break
                    }
                }
            }
            coordinatorLayout.requestLayout()
        }
        return insets
    }

    fun handleFailure(eventSource: BinaryBitmap, response: ErrorResponse?) {
        val eventStreamClient = helper as EventStreamClient
        // A stopped client ignores further failures.
        if (eventStreamClient.stopped) return
        if (response != null && (response.statusCode == 401 || response.statusCode == 403)) {
            // Only a 401 tries a blocking token refresh. A 403 skips the refresh.
            val refreshResult = if (response.statusCode == 401) {
                runCatching { CoroutineLauncher.runBlocking(EmptyCoroutineContext, RefreshSuspendTask(eventStreamClient, null)) }
            } else null
            // Stays null when the refresh succeeded or failed with another exception type.
            val errorCode = (refreshResult?.exceptionOrNull() as? retrofit2.o_2)?.c
            // Gives up on a 403, or when the refresh itself failed with 401 or 403. It marks the
            // client stopped, clears tokens and posts the unauthorized callback. Example: a 401
            // followed by a successful refresh leaves errorCode null and reconnects.
            if (response.statusCode == 403 || errorCode == 401 || errorCode == 403) {
                eventStreamClient.stopped = true
                eventStreamClient.tokenManager.clear()
                eventStreamClient.handler.post(RequestListenerHelper(7, eventStreamClient.onUnauthorized))
                return
            }
        }
        // Every other case schedules a reconnect: no response, another status, or a refresh
        // failing otherwise.
        EventStreamClient.scheduleReconnect(eventStreamClient)
    }
}
