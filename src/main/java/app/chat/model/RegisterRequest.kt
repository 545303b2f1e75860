/*
 * Bundles registration credentials with device details; only username, password and
 * registrationMode lack defaults, so the other fields may be left out.
 */
package app.chat.model

data class RegisterRequest(
    val username: String,
    val password: String,
    val inviteCode: String? = null,
    val registrationMode: String,
    val deviceName: String? = "Android IM",
    val deviceId: String? = null,
    val clientType: String? = "ANDROID",
    val channelCode: String? = null
)
