package app.chat2

import com.cysara.xiuliao.UserSearchActivity

/**
 * User search — loads the current user's privilege flag and applies it to the adapter.
 */
internal suspend fun UserSearchActivity.loadPrivilege() {
    repository.fetchCurrentUser().onSuccess { session ->
        isPrivileged = session.privileged == true
        // A null privileged value counts as false, and all rows rebind so manage controls match.
        adapter.canManage = isPrivileged
        adapter.notifyDataSetChanged()
    }
}
