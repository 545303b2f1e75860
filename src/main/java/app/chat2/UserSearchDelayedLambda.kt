package app.chat2

import com.cysara.xiuliao.UserSearchActivity
import kotlinx.coroutines.delay

/**
 * User search — debounced search: waits 350 ms, then searches.
 */
internal suspend fun UserSearchActivity.searchAfterDelay(query: String) { delay(350); searchUsers(query) }
