/*
 * Registers an account with an invite code. On success it opens the nickname screen as a fresh
 * task, passing the username as an extra; a failure is shown as a toast with the error message or
 * a default text.
 */
package app.chat2

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.cysara.xiuliao.RegisterActivity
import com.cysara.xiuliao.RegisterNicknameActivity

class RegisterInviteCodeAction(
    private val activity: RegisterActivity,
    private val username: String,
    private val password: String,
    private val inviteCode: String,
    private val progressBar: ProgressBar?,
) {
    suspend fun execute() {
        // The fourth argument is the same fixed literal on every call.
        val result = activity.repository.register(username, password, inviteCode, "INVITE_REQUIRED")
        progressBar!!.visibility = View.GONE
        result
            .onSuccess {
                val intent = Intent(activity, RegisterNicknameActivity::class.java).apply {
                    // NEW_TASK combined with CLEAR_TASK drops the existing activities in the task,
                    // so Back does not return to registration.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("username", username)
                }
                activity.startActivity(intent)
                activity.finishAffinity()
            }
            .onFailure {
                Toast.makeText(activity, it.message ?: "注册失败", Toast.LENGTH_SHORT).show()
            }
    }
}
