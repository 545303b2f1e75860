/*
 * Fetches the wallet for activity.scope and fills the balance texts, the ledger list and the
 * withdrawal list. Each successful load rebuilds both lists from scratch. On failure the old rows
 * stay and the error message is toasted. For the personal scope, a second request then loads the
 * team balance. The progress bar is shown at the start and hidden only after both requests finish.
 */
package app.chat2

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.cysara.xiuliao.R
import com.cysara.xiuliao.WalletActivity

class LoadWalletAction(
    val activity: WalletActivity,
) {
    suspend fun run() {
        activity.progressBar.visibility = View.VISIBLE
        activity.repository.getWallet(activity.scope).onSuccess { data ->
            activity.balanceText.text = data.balance
            // A blank frozen amount is shown as 0.00.
            activity.findViewById<TextView>(R.id.frozenBalanceText).text =
                "冻结金额 ¥${data.frozen.ifBlank { "0.00" }}"

            activity.ledgerList.removeAllViews()
            activity.ledgerEmpty.visibility = if (data.ledger.isEmpty()) View.VISIBLE else View.GONE
            data.ledger.forEach { entry ->
                val sign = if (entry.direction == "debit") "-" else "+"
                val color = if (entry.direction == "debit") 0xFFFA5151.toInt() else activity.getColor(R.color.c_loveRed)
                // Only refunded withdrawals carry a return note into the detail line.
                val reasonRemark = if (entry.reason == "withdrawal_refund") {
                    entry.remark.trim()
                } else {
                    ""
                }
                // Frozen withdrawals replace the balance-and-time line with the freeze reason,
                // using a fixed fallback when the remark is blank.
                val remark = if (
                    entry.reason == "withdrawal" && entry.reasonLabel == "已冻结"
                ) {
                    "冻结原因：${entry.remark.trim().ifEmpty { "暂无" }}"
                } else {
                    "余额 ¥${entry.balanceAfter}  ${WalletUtils.formatTimestamp(entry.createdAt)}" +
                        reasonRemark.takeIf { it.isNotEmpty() }?.let { "\n退回原因：$it" }.orEmpty()
                }
                activity.ledgerList.addView(
                    activity.createLedgerRow(
                        color = color,
                        title = entry.reasonLabel.ifBlank { "资金变动" },
                        amount = "$sign${entry.amount.removePrefix("-")}",
                        detail = remark,
                    ),
                )
            }

            activity.withdrawalList.removeAllViews()
            activity.withdrawalEmpty.visibility = if (data.withdrawals.isEmpty()) View.VISIBLE else View.GONE
            data.withdrawals.forEach { request ->
                val remark = if (request.status == "rejected") {
                    request.reviewRemark.trim()
                } else {
                    ""
                }
                // Blank parts are dropped before joining, so an empty method label gives "name ·
                // time". Rejected requests add the review remark on a second line.
                val detail = listOf(
                    request.methodLabel,
                    request.accountName,
                    WalletUtils.formatTimestamp(request.createdAt),
                ).filter { it.isNotBlank() }.joinToString(" · ") +
                    (if (remark.isNotEmpty()) "\n拒绝理由：$remark" else "")

                val color = when (request.status) {
                    "rejected" -> 0xFFFA5151.toInt()
                    "paid", "approved" -> activity.getColor(R.color.c_loveRed)
                    else -> activity.getColor(R.color.c_gray01)
                }
                activity.withdrawalList.addView(
                    activity.createLedgerRow(
                        color = color,
                        title = "¥${request.amount}",
                        amount = if (request.status == "paid") "" else request.statusLabel,
                        detail = detail,
                    ),
                )
            }
        }.onFailure {
            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
        }

        // The team request's failure is ignored, and it still runs when the first request failed.
        if (activity.scope == "personal") {
            activity.repository.getWallet("team").onSuccess { team ->
                activity.teamBalanceText.text = team.balance
            }
        }
        activity.progressBar.visibility = View.GONE
    }
}
