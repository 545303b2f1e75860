/*
 * Finishes registration by saving the chosen nickname. It fetches the current user only to keep
 * the avatar URL, then calls updateProfile. On success it clears the needs_nickname flag, starts
 * the repository services, opens MainActivity and finishes every activity in the affinity.
 */
package app.chat2

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.RegisterNicknameActivity

class NicknameSetupAction(
    private val activity: RegisterNicknameActivity,
    private val nickname: String,
    private val progressBar: ProgressBar,
    private val button: MaterialButton,
) {
    suspend fun execute() {
        // getOrNull means a failed fetch does not block the save; the avatar URL then falls back
        // to an empty string.
        val latest = activity.repository.fetchCurrentUser().getOrNull()
        val result = activity.repository.updateProfile(nickname, latest?.avatarUrl.orEmpty())
        // The progress bar and button are reset before the result is checked, so a failure leaves
        // the form usable again.
        progressBar.visibility = View.GONE
        button.isEnabled = true
        result
            .onSuccess {
                activity.repository.appContext
                    .getSharedPreferences("auth_flow", Context.MODE_PRIVATE)
                    .edit()
                    .remove("needs_nickname")
                    .apply()
                Toast.makeText(activity, "注册成功", Toast.LENGTH_SHORT).show()
                activity.repository.startServices()
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finishAffinity()
            }
            .onFailure {
                Toast.makeText(
                    activity,
                    it.message ?: "昵称设置失败",
                    Toast.LENGTH_SHORT,
                ).show()
            }
    }
}
