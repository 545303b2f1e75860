/*
 * Debounces search: waits 250 ms, then searches the edited text, or "" when null.
 */
package app.chat2

import android.text.Editable
import com.cysara.xiuliao.InviteMembersActivity

// 搜索防抖
suspend fun inviteSearchDelayTask(activity: InviteMembersActivity, editable: Editable?) {
    kotlinx.coroutines.delay(250)
    InviteMembersActivity.searchMembers(activity, editable?.toString().orEmpty())
}
