/*
 * Stores whether the current user is privileged in canLoadBalance, and only then reloads the
 * balance every four seconds while the scope is active.
 */
package app.chat2

import com.cysara.xiuliao.UserDetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PrivilegePoller(
    private val activity: UserDetailActivity,
) {
    suspend fun poll(scope: CoroutineScope) {
        activity.canLoadBalance = activity.repository.fetchCurrentUser().getOrNull()?.privileged == true
        // A failed fetch yields null, so polling never starts.
        if (!activity.canLoadBalance) {
            return
        }
        while (scope.isActive) {
            activity.loadBalance()
            delay(4_000)
        }
    }
}
