/*
 * Routes a wallet screen's navigation clicks by an integer action code. Action 0 closes the
 * screen, 1 opens a team-scoped wallet, 2 opens the withdraw screen, and any other value opens
 * payout accounts.
 */
package app.chat2

import android.content.Intent
import android.view.View
import com.cysara.xiuliao.PayoutAccountsActivity
import com.cysara.xiuliao.WalletActivity
import com.cysara.xiuliao.WithdrawActivity

class WalletNavClickListener(
    private val activity: WalletActivity,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> activity.finish()
            1 -> activity.startActivity(
                Intent(
                    activity,
                    WalletActivity::class.java,
                ).putExtra("wallet_scope", "team"),
            )

            // Withdraw and payout accounts reuse this screen's scope, whereas action 1 always
            // passes "team".
            2 -> activity.startActivity(
                Intent(
                    activity,
                    WithdrawActivity::class.java,
                ).putExtra("wallet_scope", activity.scope),
            )

            else -> activity.startActivity(
                Intent(
                    activity,
                    PayoutAccountsActivity::class.java,
                ).putExtra("wallet_scope", activity.scope),
            )
        }
    }
}
