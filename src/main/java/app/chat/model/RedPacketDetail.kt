/*
 * Holds one red packet's full state as a single value: sender, greeting, totals, claim progress,
 * the exclusive recipient, the viewer's own share and the list of RedPacketClaim entries.
 */
package app.chat.model

/**
 * Every property has a default, so RedPacketDetail() builds with no arguments; totals are decimal
 * strings starting at "0.00".
 */
data class RedPacketDetail(
    val id: String = "",
    val roomId: String = "",
    val senderId: Long = 0,
    val senderName: String = "",
    val senderAvatar: String = "",
    val greeting: String = "",
    val amount: String = "0.00",
    val count: Int = 1,
    val claimedCount: Int = 0,
    val claimedAmount: String = "0.00",
    val status: String = "",
    val direct: Boolean = false,
    val exclusive: Boolean = false,
    val exclusiveUserId: Long = 0,
    val exclusiveName: String = "",
    val mineAmount: String = "",
    val claimed: Boolean = false,
    val canClaim: Boolean = false,
    val claims: List<RedPacketClaim> = emptyList(),
    val finished: Boolean = false,
    val expired: Boolean = false,
)
