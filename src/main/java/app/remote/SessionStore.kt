/*
 * Keeps the signed-in session and server settings in one private SharedPreferences file. Getters
 * read single keys with fallbacks, and each save method writes its fields together in one edit.
 * saveSession, saveProvider and saveCachedName write with apply, so later reads in this process
 * see the values at once while the disk write finishes in the background. saveTokens and clear use
 * commit, which blocks until written. clear removes every key, including the provider, realtime
 * path and cached name.
 */
package app.remote

import android.content.Context
import app.adapter.AppInfo

class SessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getDeviceId(): String = AppInfo.getDeviceId(appContext)

    fun getCommunicationProvider(): String {
        // With no stored value the provider falls back to "SYNAPSE"; the elvis covers getString's
        // nullable return type.
        return prefs.getString(PROVIDER_KEY, "SYNAPSE") ?: "SYNAPSE"
    }

    fun getToken(): String? = prefs.getString(TOKEN_KEY, null)

    fun getRefreshToken(): String? = prefs.getString(REFRESH_TOKEN_KEY, null)

    fun getUsername(): String? = prefs.getString(USERNAME_KEY, null)

    fun getMatrixUserId(): String? = prefs.getString(MATRIX_USER_ID_KEY, null)

    fun getUserId(): Long? {
        // Long.MIN_VALUE marks a missing entry, so an absent id reads back as null rather than 0.
        val value = prefs.getLong(USER_ID_KEY, Long.MIN_VALUE)
        return if (value == Long.MIN_VALUE) null else value
    }

    fun currentUsername(): String? = getUsername()

    fun currentUser(): String? = getUsername()

    /** The numeric account id, as text: callers compare it with members' and users' ids. */
    fun currentUserId(): String? = getUserId()?.toString()

    fun cachedName(): String? = prefs.getString(CACHED_NAME_KEY, null)

    fun saveCachedName(name: String) {
        prefs.edit().putString(CACHED_NAME_KEY, name).apply()
    }

    fun getRealtimePath(): String {
        return prefs.getString(REALTIME_PATH_KEY, "api/events/stream") ?: "api/events/stream"
    }

    fun saveProvider(provider: String, realtimePath: String) {
        prefs.edit()
            .putString(PROVIDER_KEY, provider)
            .putString(REALTIME_PATH_KEY, realtimePath.trimStart('/'))
            .apply()
    }

    /**
     * Writes all five fields in one edit; a null refreshToken removes that key rather than storing
     * a value.
     */
    fun saveSession(token: String, refreshToken: String?, username: String, matrixUserId: String, userId: Long) {
        prefs.edit()
            .putString(TOKEN_KEY, token)
            .putString(REFRESH_TOKEN_KEY, refreshToken)
            .putString(USERNAME_KEY, username)
            .putString(MATRIX_USER_ID_KEY, matrixUserId)
            .putLong(USER_ID_KEY, userId)
            .apply()
    }

    fun saveTokens(token: String, refreshToken: String?) {
        prefs.edit()
            .putString(TOKEN_KEY, token)
            .putString(REFRESH_TOKEN_KEY, refreshToken)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    companion object {
        private const val PREFS_NAME = "im_session"
        private const val TOKEN_KEY = "token"
        private const val REFRESH_TOKEN_KEY = "refresh_token"
        private const val USERNAME_KEY = "username"
        private const val MATRIX_USER_ID_KEY = "matrix_user_id"
        private const val USER_ID_KEY = "user_id"
        private const val PROVIDER_KEY = "communication_provider"
        private const val REALTIME_PATH_KEY = "realtime_path"
        private const val CACHED_NAME_KEY = "cached_name"
    }
}
