/*
 * A sealed type limits sidebar rows to Contact entries and titled Section headers, so a when over
 * them needs no else branch.
 */
package app.chat.model

sealed class SidebarItem {
    data class Contact(
        val id: String,
        val name: String,
        val status: String,
        val avatarColor: Int,
        val isGroup: Boolean = false,
        val accountCancelled: Boolean = false,
    ) : SidebarItem()
    data class Section(val title: String) : SidebarItem()
}
