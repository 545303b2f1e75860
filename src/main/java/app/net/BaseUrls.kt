package app.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object BaseUrls {
    val normalizedBaseUrl: String = if ("http://203.0.113.10:19086/".endsWith("/")) {
        "http://203.0.113.10:19086/"
    } else {
        "http://203.0.113.10:19086/" + "/"
    }

    val alternateBaseUrl: String = if (normalizedBaseUrl.endsWith("/")) {
        normalizedBaseUrl
    } else {
        normalizedBaseUrl + "/"
    }

    // Moves the request to the scheme, host and port of the given base; path and query stay.
    fun withBaseUrl(request: Request, base: String): Request {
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
