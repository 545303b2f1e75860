package app.chat.model

/** 聚合钱包数据 */
data class WalletSnapshot(
    val balance: String = "0.00",
    val balanceCents: Long = 0L,
    val frozen: String = "0.00",
    val frozenCents: Long = 0L,
    val ledger: List<WalletLedgerEntry> = emptyList(),
    val withdrawals: List<WithdrawalItem> = emptyList(),
)
