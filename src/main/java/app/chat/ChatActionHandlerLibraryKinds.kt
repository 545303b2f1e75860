// Library-internal branches split out of ChatActionHandler.kt that nothing in the app reaches, kept out of the build.
package app.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.RemoteException
import android.text.Annotation
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.room.InvalidationTracker
import androidx.room.MultiInstanceInvalidationClient
import app.chat3.MessageAdapter
import app.chat.model.ChatMessage
import app.chat.model.UserSummary
import app.chat.model.isMaskedIdentity
import app.chat2.MediaSendTask
import app.chat2.MessageMenuListener
import app.chat2.SendMediaMessageJob
import app.chat2.SendTextMessageJob
import app.nav.ChatIntents
import app.net.NetworkModule
import app.room.ClientObserver
import app.runner.DispatchRunnable
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.ForwardPickerActivity
import com.cysara.xiuliao.R
import com.cysara.xiuliao.RedPacketActivity
import kotlinx.coroutines.launch

/**
 * Dispatches a function reference call, selected by [kind], to its [receiver].
 */
class ChatActionHandler(
    private val kind: Int,
    private val receiver: Any,
) : (Any) -> Any? {
    /**
     * The handler's only branch is kind 1. For this kind, arg is the set of invalidated table ids,
     * receiver is the InvalidationTracker, and the call returns Unit.
     */
    override fun invoke(arg: Any): Any? = when (kind) {
        1 -> { // broadcast invalidated tables to other instances
            @Suppress("UNCHECKED_CAST")
            val invalidatedTablesIds = arg as Set<Int>
            val tracker = receiver as InvalidationTracker
            // The observer wrappers are copied to a list while the lock is held. The remote
            // broadcasts below then run without holding it, and observers added or removed
            // meanwhile don't disturb the loop.
            val lock = tracker.observerMapLock
            lock.lock()
            val wrappers = try {
                tracker.observerMap.values.toList()
            } finally {
                lock.unlock()
            }
            for (wrapper in wrappers) {
                val tableIds = wrapper.tableIds
                // Each wrapper's own table ids are intersected with the invalidated ids, and
                // matches are mapped to names by index. For example, tableIds [3, 5, 8] with names
                // [a, b, c] and invalidated {5, 8} gives {b, c}.
                val invalidatedTables: Set<String> = when (tableIds.size) {
                    0 -> emptySet()
                    // A single-table wrapper reuses its prepared singleTableSet, so no new set is
                    // built.
                    1 -> if (invalidatedTablesIds.contains(tableIds[0])) wrapper.singleTableSet else emptySet()
                    else -> buildSet {
                        tableIds.forEachIndexed { index, tableId ->
                            if (invalidatedTablesIds.contains(tableId)) {
                                add(wrapper.tableNames[index])
                            }
                        }
                    }
                }
                // A wrapper with no matching table causes no broadcast.
                if (invalidatedTables.isNotEmpty()) {
                    val observer = wrapper.observer as ClientObserver
                    val client = observer.client as MultiInstanceInvalidationClient
                    // A client that has been stopped is skipped, and the loop goes on with the
                    // next wrapper.
                    if (client.stopped.get()) {
                        continue
                    }
                    try {
                        // When service is null, the safe call sends nothing. The client's own id
                        // goes with the table names.
                        client.service?.broadcastInvalidation(client.clientId, invalidatedTables.toTypedArray())
                    } catch (e: RemoteException) {
                        // A failed remote call is only logged, so the remaining wrappers are still
                        // served.
                        Log.w("ROOM", "Cannot broadcast invalidation", e)
                    }
                }
            }
            Unit
        }
    }
}
