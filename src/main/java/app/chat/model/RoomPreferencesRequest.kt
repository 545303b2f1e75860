/*
 * Three nullable flags, all null by default, so each one can be left unset on its own.
 */
package app.chat.model

data class RoomPreferencesRequest(
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
    val archived: Boolean? = null,
)
