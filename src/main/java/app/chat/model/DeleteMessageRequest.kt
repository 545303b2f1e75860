package app.chat.model

import com.google.gson.annotations.SerializedName as FieldName

/**
 * forEveryone has no default and must be given; reason defaults to empty.
 */
data class DeleteMessageRequest(
    @FieldName("forEveryone") val forEveryone: Boolean,
    @FieldName("reason") val reason: String = "",
)
