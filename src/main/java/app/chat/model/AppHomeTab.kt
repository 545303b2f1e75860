/*
 * Holds a tab's name and link, plus a discovery id that may be null.
 */
package app.chat.model

data class AppHomeTab(
    val name: String,
    val discoveryId: Long?,
    val link: String,
)
