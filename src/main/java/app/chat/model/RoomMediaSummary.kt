/*
 * Counts room media by kind as Long values, each defaulting to zero.
 */
package app.chat.model

data class RoomMediaSummary(
    val images: Long = 0,
    val videos: Long = 0,
    val files: Long = 0,
    val audio: Long = 0
)
