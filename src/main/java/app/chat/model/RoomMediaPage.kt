/*
 * Pages room media items; the defaults give an empty page with hasMore false.
 */
package app.chat.model

data class RoomMediaPage(
    val items: List<RoomMediaItem> = emptyList(),
    val hasMore: Boolean = false
)
