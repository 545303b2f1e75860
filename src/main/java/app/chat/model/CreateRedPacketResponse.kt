/*
 * Holds a newly created red packet's detail and an optional chat message.
 */
package app.chat.model

data class CreateRedPacketResponse(
    val packet: RedPacketDetail,
    val message: ChatMessage? = null
)
