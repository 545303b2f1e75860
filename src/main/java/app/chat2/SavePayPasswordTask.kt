/*
 * Saves the pay password through the repository. On success it marks a password as set, hides the
 * password form and progress bar, shows the send form and action button again, and relabels the
 * toolbar and buttons. On failure it shows the error message, and in both cases the loading state
 * is cleared afterwards.
 */
package app.chat2

import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.cysara.xiuliao.R
import com.cysara.xiuliao.RedPacketActivity

class SavePayPasswordTask(
    private val activity: RedPacketActivity,
    private val oldPassword: String,
    private val newPassword: String,
) {

    suspend fun save() {
        activity.repository.updatePayPassword(oldPassword, newPassword).onSuccess {
            activity.hasPayPassword = true
            activity.findViewById<MaterialToolbar>(R.id.toolbar).title = "发红包"
            activity.findViewById<TextView>(R.id.payPasswordButton).text = "修改支付密码"
            // Reset together with hiding the password form so the flag matches what is on screen.
            activity.passwordSetupShown = false
            activity.findViewById<View>(R.id.sendForm).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.progressBar).visibility = View.GONE
            activity.findViewById<View>(R.id.passwordForm).visibility = View.GONE
            activity.findViewById<MaterialButton>(R.id.actionButton).apply {
                visibility = View.VISIBLE
                text = "塞钱进红包"
            }
            // The same error display is used here to show the success notice.
            activity.showError("支付密码已保存")
        }.onFailure {
            activity.showError(it.message)
        }.also {
            activity.setLoading(false)
        }
    }
}
