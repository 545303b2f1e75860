package app.chat.model

/**
 * One chat message as the server sends it. Every field defaults, so Gson builds it through the
 * no-argument constructor and absent fields keep these defaults; localState is client-only
 * ("sending"/"failed").
 */
data class ChatMessage(
    val eventId: String = "",
    val roomId: String? = null,
    val sender: String = "",
    val senderName: String? = null,
    val senderUserId: String? = null,
    val senderAvatarUrl: String? = null,
    val body: String? = null,
    val msgtype: String? = null,
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null,
    val images: List<AlbumImage>? = null,
    val roundVideo: Boolean = false,
    val durationSeconds: Long = 0L,
    val timestamp: Long? = null,
    val receiptStatus: String? = null,
    val localState: String? = null,
    val clientMessageId: String? = null,
    val replyToEventId: String? = null,
    val replyToBody: String? = null,
    val replyToSender: String? = null,
    val replyToSenderName: String? = null,
    val replyToMsgtype: String? = null,
    val replyToDurationSeconds: Long = 0L,
    val contactUserId: String? = null,
    val contactUsername: String? = null,
    val contactDisplayName: String? = null,
    val contactAvatarUrl: String? = null,
    val contactPrivileged: Boolean = false,
    val redPacketId: String? = null,
    val greeting: String? = null,
    val exclusiveName: String? = null,
    val callType: String? = null,
    val callStatus: String? = null,
)
