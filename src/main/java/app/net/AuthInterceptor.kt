/*
 * Stamps each request with client-type and device headers, plus a bearer token when one is stored.
 * When a tokened request gets a 401, the interceptor refreshes once under
 * TokenRefresher.refreshMutex and replays the request.
 */
package app.net

import app.remote.SessionStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import kotlin.coroutines.EmptyCoroutineContext

class AuthInterceptor(
    private val tokenManager: SessionStore,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenManager.getToken()
        val request = chain.request()
            .newBuilder()
            .header("X-IM-Client-Type", "ANDROID")
            .header("X-IM-Device-Id", tokenManager.getDeviceId())
            .run {
                if (token.isNullOrBlank()) {
                    build()
                } else {
                    header("Authorization", "Bearer $token").build()
                }
            }
        val response = chain.proceed(request)
        // A refresh happens only for a 401 on a request that carried a token and is not already a
        // retry. The X-IM-Refresh-Retry marker stops a second 401 from starting another refresh.
        if (response.code != 401 || token.isNullOrBlank() || request.header("X-IM-Refresh-Retry") == "1") {
            return response
        }

        response.close()

        // Refresh under the shared lock; another request may already have replaced the token.
        val refreshedToken = runBlocking(EmptyCoroutineContext) {
            TokenRefresher.refreshMutex.withLock {
                // If the stored token differs from the one sent, another request has already
                // refreshed it, so that token is reused instead of refreshing again.
                if (tokenManager.getToken() != token) {
                    tokenManager.getToken()
                } else {
                    TokenRefresher.requestTokenRefresh(tokenManager)
                }
            }
        }

        // When no token is available, this returns an empty synthetic 401, so callers see the same
        // status as the original failure.
        if (refreshedToken.isNullOrBlank()) {
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .message("Unauthorized")
                .code(401)
                .body(ByteArray(0).toResponseBody())
                .build()
        }

        val retryRequest = request.newBuilder()
            .header("Authorization", "Bearer $refreshedToken")
            .header("X-IM-Refresh-Retry", "1")
            .build()
        return chain.proceed(retryRequest)
    }
}
