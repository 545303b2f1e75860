/*
 * Holds one claim, with the amount both as text and in cents; every field has a default, so it can
 * be built with no arguments.
 */
package app.chat.model

data class RedPacketClaim(
    val userId: Long = 0L,
    val displayName: String = "",
    val avatarUrl: String = "",
    val amount: String = "0.00",
    val amountCents: Long = 0L,
    val claimedAt: Long = 0L,
    val bestLuck: Boolean = false,
)
