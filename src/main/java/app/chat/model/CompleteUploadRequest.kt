/*
 * Wraps a single upload token string as an immutable request value.
 */
package app.chat.model

data class CompleteUploadRequest(
    val uploadToken: String,
)
