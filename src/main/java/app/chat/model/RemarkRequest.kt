package app.chat.model

/**
 * A remark text.
 */
data class RemarkRequest(val remark: String)
