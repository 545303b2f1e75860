/*
 * Deletes a payout account through the activity's repository, reloading the activity on success
 * and showing the failure message as a short toast otherwise.
 */
package app.chat2

import android.widget.Toast
import app.chat.model.PayoutAccount
import com.cysara.xiuliao.PayoutAccountsActivity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deletePayoutAccount(
    activity: PayoutAccountsActivity,
    account: PayoutAccount,
) {
    activity.repository.deletePayoutAccount(account.id)
        .onSuccess {
            activity.load()
        }
        .onFailure {
            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
        }
}
