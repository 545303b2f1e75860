/*
 * Carries a media URL and a file name, which defaults to animation.gif.
 */
package app.chat.model

data class SaveGifFavoriteRequest(
    val mediaUrl: String,
    val fileName: String = "animation.gif",
)
