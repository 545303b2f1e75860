/*
 * Describes one media entry in a room, with its event, file and sender details; every field except
 * albumIndex is nullable and defaults to null, while albumIndex defaults to 0.
 */
package app.chat.model

data class RoomMediaItem(
    val eventId: String? = null,
    val roomId: String? = null,
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val msgtype: String? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val albumIndex: Int = 0,
    val timestamp: Long? = null,
    val sender: String? = null,
    val senderName: String? = null,
    val body: String? = null
)
