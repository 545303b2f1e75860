package app.chat.model

/**
 * A STUN/TURN server for calls.
 */
data class IceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
