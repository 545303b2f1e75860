/*
 * Describes one payout account; each field defaults to zero or an empty string when absent.
 */
package app.chat.model

data class PayoutAccount(
    val id: Long = 0,
    val method: String = "",
    val methodLabel: String = "",
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val branchName: String = "",
    val qrUrl: String = ""
)
