package app.chat.model

/**
 * Asks for a direct upload URL for one file.
 */
data class CreateUploadUrlRequest(
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
)
