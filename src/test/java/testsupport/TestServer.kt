package testsupport

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import stubserver.StubServer

/**
 * One stand-in server for the whole test JVM.
 * Tests act as other users through its HTTP API.
 */
object TestServer {
    const val INVITE_CODE = "INVITE-2026"
    const val PASSWORD = "password123"

    /** Listens where the build points the app (api.base.url, set before any app class loads). */
    val server: StubServer = StubServer(INVITE_CODE).start(java.net.URI(System.getProperty("api.base.url")).port)
    private val http = OkHttpClient()
    private val gson = Gson()
    private var counter = 0

    /** A fresh user name, so tests never share an account. */
    fun newName(prefix: String = "user"): String = "${prefix}_${System.nanoTime() % 1_000_000}_${++counter}"

    /** Registers [name] and returns its access token. */
    fun register(name: String): String =
        call("POST", "api/auth/register", null, mapOf("username" to name, "password" to PASSWORD, "inviteCode" to INVITE_CODE, "registrationMode" to "INVITE_REQUIRED"))
            .get("token").asString

    /** Calls the API as the user holding [token]; the reply as JSON. */
    fun call(method: String, path: String, token: String?, body: Any? = null): JsonObject {
        val request = Request.Builder().url(server.baseUrl() + path)
            .method(method, body?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) })
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return if (text.startsWith("{")) gson.fromJson(text, JsonObject::class.java) else JsonObject()
        }
    }
}
