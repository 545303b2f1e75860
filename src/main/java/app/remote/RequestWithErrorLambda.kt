/*
 * Runs a suspend request block and turns its outcome into a Result, with failures carrying a
 * user-facing message. On HttpException it reads a message from the error body or falls back to a
 * code-based text, and on a 401 it first tries a token refresh through the session store. If
 * redirectToLogin is set and the session counts as expired or the account as deactivated, it
 * clears the session and opens LoginActivity as a fresh task. Coroutine cancellation is rethrown
 * rather than wrapped.
 */
package app.remote

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import app.chat.model.ApiError
import app.chat.model.ApiErrorEnvelope
import app.net.ApiServiceFactory
import app.net.TokenRefresher
import com.cysara.xiuliao.LoginActivity
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class RequestWithErrorLambda<T : Any?>(
    private val block: suspend () -> T, private val repository: ChatRepository, private val redirectToLogin: Boolean) : suspend (CoroutineScope) -> Result<T> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<T> {
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // A missing response or error body leaves body null, which skips parsing and leads to
            // the code-based message.
            val body = e.response()?.errorBody()?.string()
            var message: String? = null
            val code = e.code()
            if (body.isNullOrBlank().not()) {
                // Tries the nested error envelope first, then the flat ApiError shape when the
                // envelope gives no message; if neither does, message stays null.
                try {
                    val apiErrorEnvelope = ApiServiceFactory.gson.fromJson(body, ApiErrorEnvelope::class.java)
                    message = ChatRepository.resolveErrorMessage(
                        apiErrorEnvelope.error?.code,
                        apiErrorEnvelope.error?.message
                    )
                } catch (ignored: Exception) {
                }
                if (message == null) {
                    try {
                        val apiError = ApiServiceFactory.gson.fromJson(body, ApiError::class.java)
                        val errorCode = apiError.code ?: apiError.errcode
                        val errorMessage = apiError.message ?: apiError.error
                        message = ChatRepository.resolveErrorMessage(
                            errorCode,
                            errorMessage
                        )
                    } catch (ignored2: Exception) {
                    }
                }
            }
            // For example a 404 with a blank body, or with JSON that yields no message, becomes
            // 请求失败（404）.
            message = message ?: "请求失败（$code）"

            // 401 时先尝试刷新令牌
            var refreshResult: Result<String>? = null
            if (code == 401) {
                val token = repository.sessionStore.getRefreshToken()
                if (!token.isNullOrBlank()) {
                    refreshResult = runCatching {
                        // A null token from refreshTokenGuarded fails the non-null assertion, so
                        // runCatching records it as a failed refresh.
                        TokenRefresher.refreshTokenGuarded(repository.sessionStore)!!
                    }.onFailure { if (it is CancellationException) throw it }
                }
            }

            // Traced cases: a non-401 code gives false; a 401 with a refresh token and a
            // successful refresh gives false; a 401 with no refresh token or a failed refresh
            // stays true.
            var sessionExpired = true
            if (e.code() == 401) {
                val token = repository.sessionStore.getRefreshToken()
                if (!token.isNullOrBlank() && refreshResult?.isSuccess == true) {
                    sessionExpired = false
                }
            }
            else {
                sessionExpired = false
            }

            // A message containing 已销号 counts as deactivated whatever the HTTP code, so it can
            // redirect even when the session is still valid.
            val deactivated = "已销号" in message
            if (this.redirectToLogin && (sessionExpired || deactivated)) {
                repository.clearSession()
                // NEW_TASK lets startActivity run from a non-Activity context, and CLEAR_TASK
                // drops the existing back stack under the login screen.
                val intent = Intent(
                    repository.context, LoginActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                repository.context.startActivity(intent.putExtra(
                    "account_message", if (deactivated) {
                        "该账号已销号，无法继续使用"
                    }
                    else {
                        "登录状态已失效，请重新登录"
                    }
                ))
            }
            // A successful refresh does not re-run block; the caller still gets this failure.
            Result.failure(Exception(message))
        } catch (exp: IOException) {
            // HttpException is not an IOException, so this branch only sees transport errors such
            // as failed connections.
            Result.failure(Exception("网络错误，请检查后台地址与网络连接"))
        } catch (exp: Exception) {
            Result.failure(Exception(exp.message ?: "请求失败"))
        }
    }
}
