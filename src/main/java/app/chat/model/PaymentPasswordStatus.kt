/*
 * Carries whether a payment password is set, which is false by default.
 */
package app.chat.model

data class PaymentPasswordStatus(val set: Boolean = false)
