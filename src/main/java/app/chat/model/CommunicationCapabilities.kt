package app.chat.model

/**
 * Only iceServers may be omitted; it defaults to an empty list.
 */
data class CommunicationCapabilities(
    val apiVersion: String,
    val activeProvider: String,
    val migrationTarget: String?,
    val clientContract: String,
    val realtimeTransport: String,
    val realtimePath: String,
    val rocketChatManagedByGateway: Boolean,
    val iceServers: List<IceServer> = emptyList(),
)
