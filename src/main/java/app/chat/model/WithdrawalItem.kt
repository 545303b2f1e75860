package app.chat.model

/**
 * One withdrawal request and its review state.
 */
data class WithdrawalItem(
    val id: Long = 0L,
    val amount: String = "0.00",
    val status: String = "",
    val statusLabel: String = "",
    val methodLabel: String = "",
    val accountName: String = "",
    val createdAt: String? = null,
    val reviewRemark: String = "",
)
