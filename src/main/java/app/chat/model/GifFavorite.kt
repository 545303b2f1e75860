package app.chat.model

/**
 * A saved favourite GIF.
 */
data class GifFavorite(
    val id: String,
    val mediaUrl: String,
    val fileName: String? = null,
)
