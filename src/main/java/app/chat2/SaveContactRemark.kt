/*
 * Saves a friend's remark name through the repository, then shows it as the profile name or, when
 * blank, reloads the profile; each outcome shows a toast.
 */
package app.chat2

import android.widget.Toast
import com.cysara.xiuliao.ProfileActivity

suspend fun ProfileActivity.saveContactRemark(
    peerUserId: Long,
    remarkName: String,
) {
    repository
        .updateFriendRemark(peerUserId, remarkName)
        .onSuccess {
            if (remarkName.isNotBlank()) {
                showProfileName(remarkName)
            } else {
                refreshProfile()
            }
            Toast
                .makeText(this@saveContactRemark, "联系人备注已同步", Toast.LENGTH_SHORT)
                .show()
        }.onFailure {
            Toast
                .makeText(
                    this@saveContactRemark,
                    it.message ?: "备注保存失败",
                    Toast.LENGTH_SHORT,
                ).show()
        }
}

/** The "编辑联系人" dialog's save (DialogClickDispatcher kind 4) runs saveContactRemark through this. */
class SaveContactRemarkTask(
    private val activity: ProfileActivity,
    private val peerUserId: Long,
    private val remarkName: String,
) {
    /**
     * Suspends until the repository call and its UI updates finish; the activity and arguments are
     * fixed at construction.
     */
    suspend fun run() = activity.saveContactRemark(peerUserId, remarkName)
}
