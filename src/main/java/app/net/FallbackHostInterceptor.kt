/*
 * Requests to other origins pass through untouched. Matching ones are rebased with
 * BaseUrls.withBaseUrl, so only the origin changes.
 */
package app.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.connection.RealCall
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

/**
 * Client-side automatic fallback. Requests aimed at the primary or secondary
 * base URL are sent to the primary endpoint; when that connection fails at the
 * socket level, the request is retried once against the secondary endpoint.
 */
class FallbackHostInterceptor(
    private val primary: String,
    private val secondary: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // If primary does not parse as a URL, fallback is disabled and every request passes
        // through unchanged.
        val primaryBase = primary.toHttpUrlOrNull() ?: return chain.proceed(original)
        val secondaryBase = secondary.toHttpUrlOrNull()
        // Only scheme, host and port are compared, so any path on a configured origin qualifies. A
        // secondary that fails to parse is simply dropped from the list.
        val fallbackBases = listOfNotNull(primaryBase, secondaryBase)
            .filter { fallbackBase ->
                fallbackBase.scheme == original.url.scheme &&
                    fallbackBase.host == original.url.host &&
                    fallbackBase.port == original.url.port
            }
        if (fallbackBases.isEmpty()) {
            return chain.proceed(original)
        }
        val primaryRequest = BaseUrls.withBaseUrl(original, primary)
        return try {
            chain.proceed(primaryRequest)
        } catch (error: IOException) {
            // The interceptor rethrows for IO errors other than the three connect failures, such
            // as a read timeout, for WebSocket calls, and when no distinct secondary exists.
            if (!error.isConnectFailure() ||
                (chain.call() as RealCall).forWebSocket ||
                secondaryBase == null ||
                secondaryBase == primaryBase
            ) {
                throw error
            }
            // This retries once; an exception from this second attempt propagates to the caller.
            chain.proceed(BaseUrls.withBaseUrl(original, secondary))
        }
    }

    private fun IOException.isConnectFailure(): Boolean =
        this is ConnectException || this is UnknownHostException || this is NoRouteToHostException

}
