package app.chat.model

import json.FieldName

/**
 * forEveryone has no default and must be given; reason defaults to empty.
 */
data class DeleteMessageRequest(
    @FieldName("forEveryone") val forEveryone: Boolean,
    @FieldName("reason") val reason: String = "",
)
