/*
 * Keeps one server-sent event stream open to the events endpoint, sending the session token and
 * device headers, and passes each event's type and data to a callback. Each connect() cancels the
 * previous source and bumps a counter, so closes and failures from older sources are ignored. A
 * close or a non-401 failure schedules a delayed reconnect on the main thread with growing
 * backoff, while a 401 calls onUnauthorized instead. stop() sets a flag that blocks further
 * connects and drops any pending reconnect.
 */
package app.realtime

import android.os.Handler
import android.os.Looper
import kotlin.ranges.coerceAtMost
import kotlin.text.endsWith
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import app.remote.SessionStore
import app.net.BaseUrls
import app.net.TokenRefresher

class EventStreamClient(
        private val tokenManager: SessionStore,
        private val onEvent: (String, String) -> Unit,
        private val onConnected: () -> Unit,
        private val onUnauthorized: () -> Unit
) {
        private val client = TokenRefresher.createHttpClient(tokenManager, isDownload = true)
        private val handler = Handler(Looper.getMainLooper())
        private var eventSource: EventSource? = null
        private var retryCount = 0
        // Counts connect() calls; a source's callbacks count only while it is the latest one.
        @Volatile private var connection = 0

        private var stopped = false

        fun start() {
                // Resetting retryCount makes the first reconnect after start() wait from the 500
                // ms base again.
                stopped = false
                retryCount = 0
                connect()
        }

        fun stop() {
                stopped = true
                // Removing queued posts first means a reconnect already scheduled never runs after
                // stop().
                handler.removeCallbacksAndMessages(null)
                eventSource?.cancel()
                eventSource = null
        }

        private fun connect() {
                if (stopped) return
                // With no token, connect() returns without scheduling a retry, so the stream stays
                // down until start() is called again.
                val token = tokenManager.getToken() ?: return

                // Only one stream should be open, so the previous source is cancelled before a new
                // one is created, and its late close or failure is ignored.
                val current = ++connection
                eventSource?.cancel()

                val baseUrl = BaseUrls.normalizedBaseUrl
                val request =
                        Request.Builder().apply {
                                url(baseUrl + (if (baseUrl.endsWith("/")) "api/events/stream" else "/api/events/stream"))
                                header("Authorization", "Bearer $token")
                                header("X-IM-Client-Type", "ANDROID")
                                header("X-IM-Device-Id", tokenManager.getDeviceId())
                                header("Accept", "text/event-stream")
                        }
                                .build()

                val callback =
                        object : EventSourceListener() {
                                override fun onOpen(eventSource: EventSource, response: Response) {
                                        retryCount = 0
                                        onConnected()
                                }

                                override fun onEvent(
                                        eventSource: EventSource,
                                        id: String?,
                                        type: String?,
                                        data: String
                                ) {
                                        // An event without a type is reported as "message".
                                        this@EventStreamClient.onEvent(type ?: "message", data)
                                }

                                override fun onClosed(eventSource: EventSource) {
                                        if (!stopped && current == connection) {
                                                scheduleReconnect()
                                        }
                                }

                                override fun onFailure(
                                        eventSource: EventSource,
                                        t: Throwable?,
                                        response: Response?
                                ) {
                                        // Failures from a superseded source are dropped; this
                                        // check does not look at stopped, which scheduleReconnect
                                        // handles.
                                        if (current != connection) return
                                        if (response?.code == 401) {
                                                onUnauthorized()
                                        } else {
                                                scheduleReconnect()
                                        }
                                }
                        }

                eventSource = EventSources.createFactory(client).newEventSource(request, callback)
        }

        // Exponential backoff capped at 30 s, plus up to 511 ms of jitter
        private fun scheduleReconnect() {
                if (stopped) return
                handler.removeCallbacksAndMessages(null)
                // Base delay is 500 ms times 2 to the power of retryCount (capped at 6). So retry
                // 0 waits 500 ms and retry 3 waits 4000 ms, while 6 or more gives 32000 ms, which
                // is cut to 30000.
                val baseDelay =
                        ((1L shl retryCount.coerceAtMost(6)) * 500L)
                                .coerceAtMost(30_000L)
                // The low nine bits of nanoTime give 0 to 511 ms.
                val jitter = System.nanoTime() and 0x1FF
                retryCount++
                handler.postDelayed({ connect() }, baseDelay + jitter)
        }
}
