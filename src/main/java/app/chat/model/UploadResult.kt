package app.chat.model

/**
 * Where an uploaded file is served.
 */
data class UploadResult(val url: String)
