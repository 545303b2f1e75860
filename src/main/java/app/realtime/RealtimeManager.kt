/*
 * Holds one shared EventStreamClient in a companion object. Stream events go to RealtimeEventBus,
 * and each successful connection starts a fresh SyncJob on an IO scope. A missing token or a 401
 * tears everything down through stop(), which clears the client so a later start() builds a new
 * one.
 */
package app.realtime

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.remote.SessionStore

class RealtimeManager private constructor() {
        companion object {
                /**
                 * SupervisorJob keeps a failed sync job from cancelling the scope, so later
                 * launches still work.
                 */
                private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                private var syncJob: Job? = null
                private var client: EventStreamClient? = null

                fun start(context: Context) {
                        val appContext = context.applicationContext
                        val tokenManager = SessionStore(appContext)

                        // Without a token, any running client and sync job are torn down rather
                        // than left running.
                        if (tokenManager.getToken() == null) {
                                stop()
                                return
                        }

                        // A second start() while a client exists does nothing, so the client keeps
                        // the SessionStore and context from the first call.
                        if (client == null) {
                                client =
                                        EventStreamClient(
                                                tokenManager = tokenManager,
                                                onEvent = { type, json ->
                                                        RealtimeEventBus.dispatch(type, json, appContext)
                                                },
                                                onConnected = {
                                                        syncJob?.cancel()
                                                        syncJob =
                                                                scope.launch {
                                                                        SyncJob(tokenManager, appContext)
                                                                                .run(this)
                                                                }
                                                },
                                                onUnauthorized = {
                                                        stop()
                                                }
                                        )
                                client?.start()
                        }
                }

                /**
                 * Also reached from onUnauthorized. Clearing client lets the next start() build
                 * a fresh client.
                 */
                fun stop() {
                        syncJob?.cancel()
                        syncJob = null
                        client?.stop()
                        client = null
                }
        }
}
