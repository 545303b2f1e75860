package app.chat2

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.cysara.xiuliao.PayoutAccountsActivity
import com.cysara.xiuliao.R

class LoadPayoutAccountsAction(
    val activity: PayoutAccountsActivity,
) {
    suspend fun run() {
        // Rows are rebuilt from scratch on each successful load. On failure the old rows stay and
        // the error message is toasted. The add panel is hidden only for a user without privilege
        // who already has an account.
        activity.repository.listPayoutAccounts(activity.walletScope).onSuccess { accounts ->
            activity.findViewById<View>(R.id.addPayoutPanel).visibility =
                if (!activity.isPrivileged && accounts.isNotEmpty()) View.GONE else View.VISIBLE
            activity.accountList.removeAllViews()
            activity.emptyText.visibility = if (accounts.isEmpty()) View.VISIBLE else View.GONE
            accounts.forEach { account ->
                val row = LayoutInflater.from(activity).inflate(
                    R.layout.item_payout_account,
                    activity.accountList,
                    false,
                )
                row.findViewById<TextView>(R.id.accountTitleText).text =
                    "${account.methodLabel.ifBlank { account.method }} · ${account.accountName}"
                row.findViewById<TextView>(R.id.accountDetailText).text =
                    WalletUtils.describeAccount(account)
                val mainCheck = row.findViewById<View>(R.id.accountMainCheck)
                val menu = row.findViewById<View>(R.id.accountMenu)
                // Without privilege, the main-account check and the menu are hidden, and tapping
                // a row calls showAccountLockedToast instead of opening the edit form. The menu asks to
                // delete the account.
                if (!activity.isPrivileged) {
                    mainCheck.visibility = View.GONE
                    menu.visibility = View.GONE
                    row.setOnClickListener { activity.showAccountLockedToast() }
                } else {
                    row.setOnClickListener(PayoutAccountMenuClick(activity, account, 0))
                    mainCheck.setOnClickListener(PayoutAccountMenuClick(activity, account, 1))
                    menu.setOnClickListener(PayoutAccountMenuClick(activity, account, 2))
                }
                activity.accountList.addView(row)
            }
        }.onFailure {
            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
        }
    }
}
