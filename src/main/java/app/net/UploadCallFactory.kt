/*
 * Sends most requests through the shared client unchanged. Uploads, meaning POSTs to the media
 * path or to a room's messages path, go through a new client built from the shared one, with the
 * request marked to close its connection. Media uploads drop every timeout and log timing through
 * a listener.
 */
package app.net

import android.util.Log
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import java.util.concurrent.TimeUnit

class UploadCallFactory(
    private val sharedClient: OkHttpClient
) : Call.Factory {
    private val uploadTimingReport: (String) -> Unit = { Log.i("UploadTiming", it) }

    override fun newCall(request: Request): Call {
        val path = request.url.encodedPath
        // POST /api/rooms/42/messages matches, but a GET to that path or a POST to /api/rooms/42
        // goes to the shared client.
        val isUpload = request.method == "POST" &&
            (path == "/api/media" || (path.startsWith("/api/rooms/") && path.endsWith("/messages")))

        if (!isUpload) {
            return sharedClient.newCall(request)
        }

        // Uploads get their own client: no kept-alive connections, HTTP/1.1 only.
        val client = sharedClient.newBuilder().apply {
            connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            protocols(
                listOf(
                    Protocol.HTTP_1_1
                )
            )
            // Zero means no whole-call limit for media uploads; message posts get 180 seconds.
            callTimeout(
                if (path == "/api/media") 0L else 180L,
                TimeUnit.SECONDS
            )
            if (path == "/api/media") {
                readTimeout(0, TimeUnit.SECONDS)
                writeTimeout(0, TimeUnit.SECONDS)
                eventListener(
                    UploadTimingListener(uploadTimingReport)
                )
            }
        }.build()

        // The header is set on a rebuilt copy, and the caller's request is left as it was.
        return client.newCall(
            request.newBuilder()
                .header("Connection", "close")
                .build()
        )
    }
}
