/*
 * Derives the API base URL from build config with a trailing slash guaranteed, and moves an OkHttp
 * request onto another base's scheme, host and port.
 */
package app.net

import com.cysara.xiuliao.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object BaseUrls {
    val normalizedBaseUrl: String = if (BuildConfig.API_BASE_URL.endsWith("/")) {
        BuildConfig.API_BASE_URL
    } else {
        BuildConfig.API_BASE_URL + "/"
    }

    val alternateBaseUrl: String = if (normalizedBaseUrl.endsWith("/")) {
        normalizedBaseUrl
    } else {
        normalizedBaseUrl + "/"
    }

    // Moves the request to the scheme, host and port of the given base; path and query stay.
    fun withBaseUrl(request: Request, base: String): Request {
        // If the base cannot be parsed as an HTTP URL, the request is returned unchanged instead
        // of failing.
        val baseHttpUrl = base.toHttpUrlOrNull() ?: return request
        val newUrl = request.url.newBuilder()
            .scheme(baseHttpUrl.scheme)
            .host(baseHttpUrl.host)
            .port(baseHttpUrl.port)
            .build()

        val builder = request.newBuilder()
        return builder.url(newUrl).build()
    }
}
