/*
 * Polls ChatRepository every 30 seconds while the given scope is active and a token exists. After
 * each successful poll it sends "messages_synced" and then "conversation_updated", both with "{}"
 * as data, through MessageEventDispatcher.
 */
package app.realtime

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.remote.ChatRepository
import app.remote.SessionStore

class SyncJob(
        private val tokenManager: SessionStore,
        private val context: Context
) {
        suspend fun run(scope: CoroutineScope) {
                // Clearing the token ends the loop at the next check; cancelling the scope also
                // interrupts the delay.
                while (scope.isActive && tokenManager.getToken() != null) {
                        // A failed poll sends nothing and simply waits for the next cycle.
                        if (ChatRepository(context)
                                        .pollEvents {}
                                        .isSuccess) {
                                MessageEventDispatcher.dispatch(
                                        "messages_synced",
                                        "{}"
                                )
                                MessageEventDispatcher.dispatch(
                                        "conversation_updated",
                                        "{}"
                                )
                        }

                        delay(30_000) // 30 seconds
                }
        }
}
