/*
 * Builds OkHttp clients for API and download traffic and refreshes the session token.
 * createHttpClient adds the auth, host-fallback and logging interceptors in that order.
 * refreshTokenGuarded runs each refresh under one shared mutex, so concurrent callers refresh one
 * after another. Each refresh reads the refresh token stored at that moment and writes the new
 * pair back to the SessionStore.
 */
package app.net

import com.cysara.xiuliao.BuildConfig
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import app.remote.SessionStore
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.chat.model.RefreshRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object TokenRefresher {

    /**
     * Shared by every caller of refreshTokenGuarded, so at most one refresh runs through it at a
     * time.
     */
    internal val refreshMutex = Mutex()

    fun createHttpClient(tokenManager: SessionStore, isDownload: Boolean): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // Only download clients log, and only at BASIC level (request and response lines, no
            // bodies).
            level = if (isDownload) {
                HttpLoggingInterceptor.Level.BASIC
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }

        val builder = OkHttpClient.Builder()
        builder.connectTimeout(8, TimeUnit.SECONDS)
        if (isDownload) {
            // In OkHttp a zero read timeout means no limit, so a long download is not cut off
            // while it is still receiving data.
            builder.readTimeout(0, TimeUnit.MINUTES)
            builder.writeTimeout(3, TimeUnit.MINUTES)
        } else {
            builder.readTimeout(3, TimeUnit.MINUTES)
            builder.writeTimeout(3, TimeUnit.MINUTES)
        }
        // Interceptors run in the order added, so auth headers are set before the host fallback,
        // and logging sees the final request.
        builder.addInterceptor(AuthInterceptor(tokenManager))
        builder.addInterceptor(
            FallbackHostInterceptor(
                BaseUrls.normalizedBaseUrl,
                BaseUrls.alternateBaseUrl
            )
        )
        builder.addInterceptor(loggingInterceptor)

        return builder.build()
    }

    suspend fun refreshTokenGuarded(tokenManager: SessionStore): String? {
        return refreshMutex.withLock {
            requestTokenRefresh(tokenManager)
        }
    }

    /**
     * Returns null when no refresh token is stored or the refresh call fails. Callers are meant to
     * hold refreshMutex, because this method does not take the lock itself.
     */
    internal suspend fun requestTokenRefresh(tokenManager: SessionStore): String? {
        val currentRefreshToken = tokenManager.getRefreshToken() ?: return null

        // Any failure, HTTP or parsing, becomes null, except cancellation, which is rethrown so
        // coroutine cancellation still propagates.
        val response = runCatching {
            val retrofitBuilder = Retrofit.Builder()
                .baseUrl(BuildConfig.API_BASE_URL)

            // This dedicated client has no AuthInterceptor. It sends only the client-type and
            // device-id headers, plus the host fallback.
            val client = OkHttpClient.Builder().apply {
                connectTimeout(8, TimeUnit.SECONDS)
                readTimeout(15, TimeUnit.SECONDS)
                addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder()
                        .header("X-IM-Client-Type", "ANDROID")
                        .header("X-IM-Device-Id", tokenManager.getDeviceId())
                        .build())
                }
                addInterceptor(
                    FallbackHostInterceptor(
                        BaseUrls.normalizedBaseUrl,
                        BaseUrls.alternateBaseUrl
                    )
                )
            }.build()

            retrofitBuilder
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(ApiServiceFactory.gson))
                .build()
                .create(ApiService::class.java)
                .refreshToken(RefreshRequest(currentRefreshToken))
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return null

        // When the response has no new refresh token, the current one is stored again next to the
        // new access token.
        tokenManager.saveTokens(response.token, response.refreshToken ?: currentRefreshToken)
        return response.token
    }
}
