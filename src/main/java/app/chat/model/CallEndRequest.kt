/*
 * Holds the reason string given for ending a call.
 */
package app.chat.model

data class CallEndRequest(
    val reason: String
)
