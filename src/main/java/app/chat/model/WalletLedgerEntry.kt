/*
 * One wallet ledger row; amounts are decimal strings defaulting to 0.00, and only createdAt may be
 * null.
 */
package app.chat.model

data class WalletLedgerEntry(
    val id: Long = 0L,
    val amount: String = "0.00",
    val balanceAfter: String = "0.00",
    val direction: String = "",
    val reason: String = "",
    val reasonLabel: String = "",
    val remark: String = "",
    val createdAt: String? = null,
)
