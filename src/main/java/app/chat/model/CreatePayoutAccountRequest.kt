/*
 * Describes a payout account; omitted detail fields default to empty strings, and scope to
 * "personal".
 */
package app.chat.model

data class CreatePayoutAccountRequest(
    val method: String,
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val branchName: String = "",
    val qrUrl: String = "",
    val scope: String = "personal",
)
