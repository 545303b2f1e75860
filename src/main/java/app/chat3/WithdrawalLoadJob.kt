/*
 * Fills the wallet screen's balance and withdrawal list from the repository's "team" wallet. The
 * spinner is shown first; on success every old row is removed and one row is inflated per
 * withdrawal, with the empty view shown only for an empty list. On failure a toast shows the
 * error, and the spinner is hidden after either outcome. It reads and writes views on the
 * activity, so it must run from a coroutine on the main thread.
 */
package app.chat3

import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.chat2.WalletUtils
import com.cysara.xiuliao.R
import com.cysara.xiuliao.WalletActivity

class WithdrawalLoadJob(private val activity: WalletActivity) {
    suspend fun load() {
        activity.progressBar.visibility = View.VISIBLE
        activity.repository.getWallet("team").onSuccess { wallet ->
            activity.balanceText.text = wallet.balance
            val withdrawals = wallet.withdrawals
            activity.withdrawalList.removeAllViews()
            activity.withdrawalEmpty.visibility = (if (withdrawals.isEmpty()) View.VISIBLE else View.GONE)
            withdrawals.forEach { item ->
                val row = activity.layoutInflater.inflate(R.layout.payment_option_chip, activity.withdrawalList, false)
                // Blank parts are dropped before joining, so label "Bank", empty account and time
                // "T" give "Bank · T".
                val method = listOf(item.methodLabel, item.accountName, WalletUtils.formatTimestamp(item.createdAt))
                    .filter { it.isNotBlank() }.joinToString(" · ")
                // paid and approved use green, rejected a fixed ARGB colour, and any other status
                // orange.
                val statusColor = when (item.status) {
                    "paid", "approved" -> activity.getColor(R.color.chat_accent_green)
                    "rejected" -> 0xFFFA5151.toInt()
                    else -> activity.getColor(R.color.chat_accent_orange)
                }
                row.findViewById<TextView>(R.id.tvAmountValue).text = "¥${item.amount}"
                val statusView = row.findViewById<TextView>(R.id.tvTeamActionMenu)
                // A paid status is hidden, so the green colour is visible only for approved rows.
                if (item.status == "paid") statusView.visibility = View.GONE else statusView.apply { text = item.statusLabel; setTextColor(statusColor) }
                row.findViewById<TextView>(R.id.tvAddGroupMembers).text = method
                activity.withdrawalList.addView(row)
            }
        }.onFailure {
            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
        }
        activity.progressBar.visibility = View.GONE
    }
}
