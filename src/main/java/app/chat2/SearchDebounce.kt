/*
 * Waits 250 ms, then stores the trimmed input as keyword and reloads members; null input becomes
 * empty.
 */
package app.chat2

import android.text.Editable
import com.cysara.xiuliao.GroupMembersActivity
import kotlinx.coroutines.delay

@Suppress("DEPRECATION")
internal suspend fun GroupMembersActivity.debounceSearch(input: Editable?) {
    delay(250L)
    keyword = input?.toString().orEmpty().trim()
    reloadMembers()
}
