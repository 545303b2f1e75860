/*
 * Loads the red-packet screen's data in two sequential repository calls: first the personal wallet
 * balance for its label, then the pay-password status, which sets the activity flag and the button
 * label; each result is applied only on success.
 */
package app.chat2

import android.widget.TextView
import com.cysara.xiuliao.R
import com.cysara.xiuliao.RedPacketActivity

class RedPacketInfoLoader(private val activity: RedPacketActivity) {

    suspend fun load() {
        activity.repository.getWallet("personal").onSuccess { wallet ->
            activity.findViewById<TextView>(R.id.balanceView).text = "个人余额 ¥${wallet.balance}"
        }
        // Runs only after the wallet request has finished, because each suspending call completes
        // in turn.
        activity.repository.getPaymentPasswordStatus().onSuccess { status ->
            activity.hasPayPassword = status.set
            activity.findViewById<TextView>(R.id.payPasswordButton).text =
                if (status.set) "修改支付密码" else "设置支付密码"
        }
    }
}
