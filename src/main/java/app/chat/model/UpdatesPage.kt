/*
 * Holds one page of update events; the defaults give an empty page with no more to fetch.
 */
package app.chat.model

data class UpdatesPage(
    val events: List<UpdateEvent> = emptyList(),
    val currentPts: Long = 0,
    val hasMore: Boolean = false,
)
