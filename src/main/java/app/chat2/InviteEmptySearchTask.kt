/*
 * Runs the invite member search with an empty query.
 */
package app.chat2

import com.cysara.xiuliao.InviteMembersActivity

suspend fun inviteEmptySearchTask(activity: InviteMembersActivity) {
    InviteMembersActivity.searchMembers(activity, "")
}
