/*
 * Fetches the current user once and sets canCreateGroup from privileged; a failed fetch leaves it
 * unchanged.
 */
package app.chat2

import com.cysara.xiuliao.MainActivity

internal class PrivilegeLoader(
    private val activity: MainActivity,
) {
    suspend fun load() {
        activity.repository.fetchCurrentUser()
            .onSuccess { session -> activity.canCreateGroup = session.privileged == true }
    }
}
