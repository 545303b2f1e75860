package com.cysara.xiuliao

/**
 * Build settings. API_BASE_URL points the app at its server; the system property
 * "api.base.url" points it at another one (tests and the start command use this machine).
 */
object BuildConfig {
    @JvmField
    val API_BASE_URL: String = System.getProperty("api.base.url") ?: "http://203.0.113.10:19086/"
}
