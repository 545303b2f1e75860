/*
 * Bundles a red packet's amount, share count, greeting and payment password into one request.
 */
package app.chat.model

data class CreateRedPacketRequest(
    val amount: String,
    val count: Int,
    val greeting: String = "",
    val paymentPassword: String,
    val exclusiveUserId: Long = 0,
)
