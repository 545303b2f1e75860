package app.net

import Q4.SessionInterceptor
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import app.remote.SessionStore
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.chat.model.RefreshRequest
import java.util.concurrent.TimeUnit

object TokenRefresher {

    private val refreshMutex = Mutex()

    fun createHttpClient(tokenManager: SessionStore, isDownload: Boolean): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = if (isDownload) {
                HttpLoggingInterceptor.Level.BASIC
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }

        val builder = OkHttpClient.Builder()
        builder.connectTimeout(8, TimeUnit.SECONDS)
        if (isDownload) {
            builder.readTimeout(0, TimeUnit.MINUTES)
            builder.writeTimeout(3, TimeUnit.MINUTES)
        } else {
            builder.readTimeout(3, TimeUnit.MINUTES)
            builder.writeTimeout(3, TimeUnit.MINUTES)
        }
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

    private suspend fun requestTokenRefresh(tokenManager: SessionStore): String? {
        val currentRefreshToken = tokenManager.refreshToken ?: return null

        val response = runCatching {
            val retrofitBuilder = Retrofit.Builder()
                .baseUrl("http://203.0.113.10:19086/")

            val client = OkHttpClient.Builder().apply {
                connectTimeout(8, TimeUnit.SECONDS)
                readTimeout(15, TimeUnit.SECONDS)
                addInterceptor(SessionInterceptor(3, tokenManager))
                addInterceptor(
                    FallbackHostInterceptor(
                        BaseUrls.normalizedBaseUrl,
                        BaseUrls.alternateBaseUrl
                    )
                )
            }.build()

            retrofitBuilder
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(ApiServiceFactory.instance.gson))
                .build()
                .create(ApiService::class.java)
                .refreshToken(RefreshRequest(currentRefreshToken))
        }.getOrNull() ?: return null

        tokenManager.saveTokens(response.token, response.refreshToken ?: currentRefreshToken)
        return response.token
    }
}
