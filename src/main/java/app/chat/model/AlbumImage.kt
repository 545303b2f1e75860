/*
 * Describes one image file; every field is optional and defaults to null.
 */
package app.chat.model

data class AlbumImage(
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null
)
