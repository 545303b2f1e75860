package app.chat2

import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.PayoutAccountsActivity
import kotlinx.coroutines.launch

suspend fun PayoutAccountsActivity.loadPrivilegedStatus() {
    // A failed refresh gives null, so isPrivileged becomes false.
    val refreshed = repository.fetchCurrentUser().getOrNull()
    isPrivileged = refreshed?.privileged == true
    lifecycleScope.launch { loadPayoutAccounts() }
}
