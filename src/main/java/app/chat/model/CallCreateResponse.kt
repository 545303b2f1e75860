/*
 * Holds a single callId string and nothing else.
 */
package app.chat.model

data class CallCreateResponse(val callId: String)
