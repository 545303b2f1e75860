/*
 * Wraps one ChatMessage as the whole body of a send response.
 */
package app.chat.model

data class SendMessageResponse(val message: ChatMessage)
