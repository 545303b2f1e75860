/*
 * One class implements sample reading, lifecycle, event and view-transition hooks, and [kind]
 * selects its behaviour. Kind 19 throws from onStop, onAttach and createRenderer. Kind 23 leaves
 * views untouched. Other kinds hide views on exit and enable the drawing cache for enter drawing.
 * Many members return fixed values. The secondary constructors fix kind at 14, 8 or 16.
 * getDatabase lazily creates the shared MessageCacheDatabase.instance.
 */
package app.storage

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.view.View
import androidx.camera.camera2.internal.compat.quirk.UseTorchAsFlashQuirk
import app.adapter.AppInfo
import app.callbacks.StreamCallback
import app.camera.CameraFactory
import app.camera.compat.CameraCharacteristicsCompat
import app.decoder.DecoderInputBuffer
import app.formats.ChatFormats
import app.holder.FormatHolder
import app.lifecycle.Event
import app.lifecycle.EventListener
import app.lifecycle.LifecycleHooks
import app.lifecycle.NullRenderer
import app.lifecycle.Renderer
import app.quirks.QuirkRegistry
import app.stream.SampleReader
import app.summary.MediaSummary
import app.tasks.SerialExecutorState
import app.tasks.TaskQueue
import app.tasks.ThreadPool
import app.ui.insets.ModeCallback
import com.cysara.xiuliao.data.cache.MessageCacheDatabase

/** Shared implementation whose behaviour is selected by [kind]. */
open class CacheHolder(val kind: Int) : SampleReader, ChatFormats, LifecycleHooks, EventListener, MediaSummary {

    private fun reset() {
    }

    fun getScale(textSize: Float): Float {
        return 1f
    }

    /**
     * Double-checked creation: the fast path reads the instance without locking, then the value is
     * re-read under a lock on this holder so that concurrent callers build only one database.
     */
    fun getDatabase(context: Context): MessageCacheDatabase {
        val database = MessageCacheDatabase.instance
        if (database == null) {
            synchronized(this) {
                return MessageCacheDatabase.instance ?: run {
                    // The application context is used so the stored database does not keep the
                    // caller's context alive.
                    val appContext = context.applicationContext
                    val instance = AppInfo
                        .get(appContext)
                        .database()
                    MessageCacheDatabase.instance = instance
                    instance
                }
            }
        }
        return database
    }

    override fun onStop() {
        when (kind) {
            19 -> throw UnsupportedOperationException()
            else -> Unit
        }
    }

    override fun adjustPosition(positionUs: Long): Long {
        return positionUs
    }

    override fun isReady(): Boolean {
        return true
    }

    private fun handleEvent(event: Event) {
    }

    override fun prepareEnter(view: View) {
        // Both branches return at once, so this hook never changes the view for any kind.
        when (kind) {
            23 -> return
            else -> return
        }
    }

    override fun prepareExit(view: View) {
        when (kind) {
            23 -> return
            else -> {
                // INVISIBLE keeps the view's layout space, and zero alpha keeps it transparent if
                // it is shown again.
                view.visibility = View.INVISIBLE
                view.alpha = 0f
                view.isDrawingCacheEnabled = false
                return
            }
        }
    }

    override fun onAttach(event: Event) {
        when (kind) {
            19 -> throw UnsupportedOperationException()
            else -> Unit
        }
    }

    override fun prepareEnterDrawing(view: View) {
        when (kind) {
            23 -> return
            else -> {
                view.isDrawingCacheEnabled = true
                return
            }
        }
    }

    override fun onDetach() {
    }

    /**
     * Ignores the buffer and flags, always sets the holder's value to 4 and returns -4.
     */
    override fun readSample(buffer: DecoderInputBuffer, formatHolder: FormatHolder, flags: Int): Int {
        formatHolder.value = 4
        return -4
    }

    fun mapValue(value: Int): Int {
        // Only 7 maps to 6; every other input, including negatives, maps to 3.
        if (value == 7) {
            return 6
        }
        return 3
    }

    override fun skipTo(positionUs: Long): Int {
        return 0
    }

    override fun createRenderer(width: Int, height: Int): Renderer {
        when (kind) {
            19 -> throw UnsupportedOperationException()
            else -> return NullRenderer()
        }
    }

    /**
     * Kind 14; registers the UseTorchAsFlashQuirk class in the given registry.
     */
    constructor(quirks: QuirkRegistry) : this(14) {
        quirks.add(UseTorchAsFlashQuirk::class.java)
    }
    
    /**
     * Kind 8; reads the hardware level from the characteristics, registers the torch quirk through
     * a kind 14 holder, then posts a ModeCallback carrying 14 and the characteristics.
     */
    constructor(
        cameraFactory: CameraFactory,
        cameraCharacteristicsCompat: CameraCharacteristicsCompat,
        quirks: QuirkRegistry,
        serialState: SerialExecutorState,
        threadPool: ThreadPool,
    ) : this(8) {
        val integer = cameraCharacteristicsCompat.get(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL
        )
        integer?.toInt()
        
        CacheHolder(quirks)
        
        TaskQueue.post(ModeCallback(14, cameraCharacteristicsCompat))
    }

    constructor(context: Context, appId: String, callback: StreamCallback) : this(16)
}
