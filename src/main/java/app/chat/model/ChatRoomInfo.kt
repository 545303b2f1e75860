package app.chat.model

/**
 * A saved favourite GIF.
 */
data class ChatRoomInfo(
    val id: String,
    val mediaUrl: String,
    val fileName: String? = null,
)
