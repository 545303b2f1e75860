/*
 * Saves a new nickname through updateProfile, together with the given avatar URL. On success it
 * shows a toast, sets RESULT_OK and reloads the account; on failure it shows the error message.
 */
package app.chat2

import android.app.Activity
import android.view.View
import android.widget.Toast
import com.cysara.xiuliao.AccountCenterActivity

class SaveNicknameAction(
    private val activity: AccountCenterActivity,
    private val nickname: String,
    private val avatarUrl: String,
) {
    suspend fun execute() {
        activity.progressBar.visibility = View.VISIBLE
        val result = activity.repository.updateProfile(nickname, avatarUrl)
        result
            .onSuccess {
                Toast.makeText(activity, "昵称已更新", Toast.LENGTH_SHORT).show()
                activity.setResult(Activity.RESULT_OK)
                activity.loadAccount()
            }
            .onFailure {
                // Only the failure path hides the progress bar; the success path leaves it as is
                // and calls loadAccount.
                activity.progressBar.visibility = View.GONE
                Toast.makeText(activity, it.message ?: "保存失败", Toast.LENGTH_SHORT).show()
            }
    }
}
