/*
 * Wraps a single ApiError in an error field that may be null.
 */
package app.chat.model

data class ApiErrorEnvelope(val error: ApiError?)
