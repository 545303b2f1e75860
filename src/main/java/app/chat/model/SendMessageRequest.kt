/*
 * Describes one outgoing chat message as a required body plus optional media, album, reply,
 * contact and mention fields.
 */
package app.chat.model

/**
 * Only body must be given: msgtype defaults to m.text, nullable fields to null, flags to false and
 * mentionUserIds to empty. As a data class it also gets equals, hashCode and copy, so variants can
 * be derived from a base request.
 */
data class SendMessageRequest(
    val body: String,
    val msgtype: String = "m.text",
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null,
    val images: List<AlbumImage>? = null,
    val clientMessageId: String? = null,
    val roundVideo: Boolean? = null,
    val replyToEventId: String? = null,
    val replyToBody: String? = null,
    val replyToSender: String? = null,
    val replyToSenderName: String? = null,
    val replyToMsgtype: String? = null,
    val replyToDurationSeconds: Long? = null,
    val contactUserId: String? = null,
    val contactUsername: String? = null,
    val contactDisplayName: String? = null,
    val contactAvatarUrl: String? = null,
    val contactPrivileged: Boolean = false,
    val mentionUserIds: List<Long> = emptyList(),
    val mentionAll: Boolean = false,
)
