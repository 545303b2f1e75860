/*
 * Checks, against the shared test server, how the API client handles an expired access token and
 * how a server error reaches the caller. signedIn registers a new user through the real API
 * factory and saves the returned session, so the first two tests start with a working token pair.
 * Those tests then tell the server to expire access tokens before making the request under test.
 * The last test needs no session: it feeds a canned 400 body straight into the error wrapper and
 * reads the message off the failed Result.
 */
package app.net

import android.app.Application
import app.chat.model.RegisterRequest
import app.remote.ChatRepository
import app.remote.RequestWithErrorLambda
import app.remote.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Response
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthInterceptorTest {
    private val server = TestServer.server

    /**
     * The session is saved into the same store the API was built with; the first test relies on
     * this, since it expects the refresh to write a new token back into that store.
     */
    private fun signedIn(name: String): Pair<SessionStore, ApiService> {
        val store = SessionStore(RuntimeEnvironment.getApplication())
        val api = ApiServiceFactory.createApi(store)
        val session = runBlocking { api.register(RegisterRequest(name, "password123", TestServer.INVITE_CODE, "INVITE_REQUIRED")) }
        store.saveSession(session.token, session.refreshToken, session.username, session.matrixUserId, session.userId)
        return store to api
    }

    @Test
    fun `an expired token is refreshed and the request retried`() {
        val (store, api) = signedIn("refresh_user")
        val oldToken = store.getToken()
        // Every access token the server has issued becomes invalid, so getCurrentUser first gets a
        // 401 and must refresh before it can return the user.
        server.expireAccessTokens()

        val me = runBlocking { api.getCurrentUser() }

        assertEquals("refresh_user", me.username)
        assertNotEquals(oldToken, store.getToken())
    }

    @Test
    fun `a refused refresh leaves the 401 for the caller`() {
        val (store, api) = signedIn("refused_user")
        // Keeps the current access token but pairs it with a refresh token the server will refuse,
        // so the refresh after expiry fails.
        store.saveTokens(store.getToken()!!, "not-a-refresh-token")
        server.expireAccessTokens()

        val error = runCatching { runBlocking { api.getCurrentUser() } }.exceptionOrNull()

        // The HttpException from the original request reaches the caller with code 401, rather
        // than an error from the refresh call.
        assertTrue(error is HttpException && error.code() == 401)
    }

    @Test
    fun `an error in the flat code and message shape shows the server's message`() {
        val body = """{"code":"INVALID_INVITE","message":"邀请码无效"}""".toResponseBody("application/json".toMediaType())
        val repository = ChatRepository(RuntimeEnvironment.getApplication())

        // The lambda throws the way a failed request would; the trailing (this) runs the wrapper
        // in runBlocking's scope, and the value it returns is a Result.
        val result = runBlocking { RequestWithErrorLambda<Unit>({ throw HttpException(Response.error<Unit>(400, body)) }, repository, false)(this) }

        assertEquals("邀请码无效", result.exceptionOrNull()?.message)
    }
}
