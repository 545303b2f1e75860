/*
 * Makes two repository calls in sequence for the activity's walletScope. The wallet call sets the
 * balance and its label, and any failure there is ignored. The account call replaces the methods
 * and picks the account to show.
 */
package app.chat2

import android.widget.TextView
import android.widget.Toast
import app.chat.model.PayoutAccount
import com.cysara.xiuliao.R
import com.cysara.xiuliao.WithdrawActivity

/** Loads the wallet balance and the payout accounts, keeping the selected account when it still exists. */
class WithdrawBalanceLoader(val activity: WithdrawActivity) {

    suspend fun load() {
        val wallet = activity.repository.getWallet(activity.walletScope)
        if (wallet.isSuccess) {
            val snapshot = wallet.getOrThrow()
            activity.balance = snapshot.balance
            // A blank frozen amount is shown as 0.00.
            val frozenText = if (snapshot.frozen.isBlank()) "0.00" else snapshot.frozen
            activity.findViewById<TextView>(R.id.availableBalanceText).setText(("可提现余额 ¥" + snapshot.balance) + "    冻结 ¥" + frozenText)
        }
        val accts: Result<List<PayoutAccount>> = activity.repository.loadPayoutAccounts(activity.walletScope)
        if (accts.isSuccess) {
            val accounts: List<PayoutAccount> = accts.getOrThrow()
            activity.methods = accounts
            val selected = activity.selectedMethod
            val chosen: PayoutAccount? = if (selected != null) {
                val id = selected.id
                // For example, if the selected id is a2 and the new list is [a1, a3], a1 is shown.
                // An empty list passes null to showPaymentMethod.
                accounts.firstOrNull { it.id == id } ?: accounts.firstOrNull()
            } else accounts.firstOrNull()
            activity.showPaymentMethod(chosen)
        }
        // Only a failure to load the accounts produces a toast; wallet errors show nothing.
        val error: Throwable? = accts.exceptionOrNull()
        if (error != null) Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
    }
}
