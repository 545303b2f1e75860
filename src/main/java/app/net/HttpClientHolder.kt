/*
 * Holds one shared OkHttp client: 20-second connect timeout, no read timeout, pings every three
 * minutes, and redirects returned to the caller instead of followed.
 */
package app.net

import app.events.EventListenerFactory
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClientHolder {

    val client: OkHttpClient = OkHttpClient.Builder()
        .eventListenerFactory(EventListenerFactory(7))
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(3, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
}
