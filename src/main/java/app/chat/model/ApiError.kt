/*
 * Holds error details; only code and message may be omitted, each defaulting to null.
 */
package app.chat.model

data class ApiError(
    val errcode: String?,
    val error: String?,
    val code: String? = null,
    val message: String? = null
)
