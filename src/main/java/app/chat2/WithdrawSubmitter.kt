/*
 * Submits a withdrawal request for the activity's wallet scope and reflects the result in the UI.
 * While the request runs, the progress bar is shown and the submit button is disabled. On success
 * the activity finishes; on failure the controls are restored and the error message is shown.
 */
package app.chat2

import android.view.View
import android.widget.Toast
import app.chat.model.CreateWithdrawalRequest
import com.cysara.xiuliao.R
import com.cysara.xiuliao.WithdrawActivity

internal class WithdrawSubmitter(
    private val activity: WithdrawActivity,
    private val amount: String,
    private val payoutAccountId: Long
) {

    suspend fun submit() {
        activity.progressBar.visibility = View.VISIBLE
        val submitButton = activity.findViewById<View>(R.id.submitButton)
        // Disabling the button keeps repeated taps from sending more requests while this one runs.
        submitButton.setEnabled(false)
        activity.repository.createWithdrawal(
            CreateWithdrawalRequest(
                amount,
                payoutAccountId,
                scope = activity.walletScope
            )
        ).onSuccess {
            Toast.makeText(activity, "已提交申请", Toast.LENGTH_SHORT).show()
            activity.finish()
        }.onFailure {
            // Only the failure path restores the controls, because on success the activity is
            // closed.
            activity.progressBar.visibility = View.GONE
            submitButton.setEnabled(true)
            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
        }
    }
}
