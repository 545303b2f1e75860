/*
 * Carries a withdrawal amount as text, with payout details that default to zero or empty.
 */
package app.chat.model

data class CreateWithdrawalRequest(
    val amount: String,
    val payoutAccountId: Long = 0,
    val method: String = "",
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val qrUrl: String = "",
    val remark: String = "",
    val scope: String = "personal"
)
