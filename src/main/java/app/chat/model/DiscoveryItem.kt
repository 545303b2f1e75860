package app.chat.model

/**
 * One discovery entry.
 */
data class DiscoveryItem(
    val id: String,
    val name: String,
    val link: String,
)
