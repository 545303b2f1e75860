/*
 * Carries a new group's name and its member identifiers as one value.
 */
package app.chat.model

data class CreateGroupRequest(
    val name: String,
    val members: List<String>
)
