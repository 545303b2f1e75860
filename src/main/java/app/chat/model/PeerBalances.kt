/*
 * Holds a user's balance and team balance as strings, each defaulting to 0.00.
 */
package app.chat.model

data class PeerBalances(
    val userId: Long = 0L,
    val balance: String = "0.00",
    val teamBalance: String = "0.00"
)
