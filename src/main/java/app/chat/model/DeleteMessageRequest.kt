/*
 * Gson request body with fixed JSON keys; reason defaults to empty text.
 */
package app.chat.model

import com.google.gson.annotations.SerializedName

data class DeleteMessageRequest(
    @SerializedName("forEveryone") val forEveryone: Boolean,
    @SerializedName("reason") val reason: String = "",
)
