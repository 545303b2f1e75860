/*
 * Pairs a new payment password with oldPassword, which defaults to empty.
 */
package app.chat.model

data class SetPaymentPasswordRequest(
    val password: String,
    val oldPassword: String = "",
)
