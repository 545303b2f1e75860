package app.chat.model

/**
 * A remark text.
 */
data class MessageRequest(val remark: String)
