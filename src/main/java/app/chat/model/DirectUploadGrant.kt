/*
 * Holds an upload URL and its token; neither field has a default.
 */
package app.chat.model

data class DirectUploadGrant(
    val uploadUrl: String,
    val uploadToken: String,
)
