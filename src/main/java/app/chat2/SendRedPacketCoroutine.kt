package app.chat2

import android.app.Dialog
import app.chat.model.CreateRedPacketRequest
import com.cysara.xiuliao.RedPacketActivity

internal class SendRedPacketCoroutine(
    private val activity: RedPacketActivity,
    private val amountText: String,
    private val count: Int,
    private val greeting: String,
    private val paymentPassword: String,
    private val dialog: Dialog,
    private val onError: (String) -> Unit
) {
    suspend operator fun invoke() {
        val repository = activity.repository
        // A missing room_id extra becomes an empty string, not null.
        val roomId = activity.intent.getStringExtra("room_id").orEmpty()
        // The exclusive member's id (kept in selectedUserId) is sent only in exclusive mode;
        // otherwise it is always 0.
        val exclusiveUserId = if (activity.exclusive) activity.selectedUserId else 0L
        val body = CreateRedPacketRequest(
            greeting = greeting,
            count = count,
            paymentPassword = paymentPassword,
            exclusiveUserId = exclusiveUserId,
            amount = amountText
        )
        repository.createRedPacket(roomId, body)
            .onSuccess {
                dialog.dismiss()
                activity.showError("\u7ea2\u5305\u5df2\u53d1\u51fa")
                activity.finish()
            }.onFailure { error ->
                onError(error.message ?: "\u652f\u4ed8\u5931\u8d25")
            }
        // Loading is turned off after either outcome, including after onError has run. It is
        // skipped only if createRedPacket throws instead of returning a failure.
        activity.setLoading(false)
    }
}
