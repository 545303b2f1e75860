/*
 * Validates the registration form when its button is clicked. If every check passes, it shows the
 * progress bar and hands the inputs to RegisterInviteCodeAction in the activity's lifecycle scope.
 */
package app.chat2

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.cysara.xiuliao.RegisterActivity
import kotlinx.coroutines.launch

internal class RegisterClickListener(
    private val nameInput: TextInputEditText,
    private val passwordInput: TextInputEditText,
    private val codeInput: TextInputEditText,
    private val activity: RegisterActivity,
    private val progress: ProgressBar
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The username and invite code are trimmed before checking, but the password is kept as
        // typed, so spaces count toward its length.
        val username = nameInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()
        val invite = codeInput.text?.toString()?.trim().orEmpty()
        // Checks run in order and stop at the first failure, so only one toast is shown. An empty
        // invite code gets its own message before the length check, so "" never reaches the
        // four-character rule.
        when {
            username.length < 3 -> {
                Toast.makeText(activity, "\u7528\u6237\u540d\u81f3\u5c11 3 \u4e2a\u5b57\u7b26", Toast.LENGTH_SHORT).show()
                return
            }
            password.length < 8 -> {
                Toast.makeText(activity, "\u5bc6\u7801\u81f3\u5c11 8 \u4e2a\u5b57\u7b26", Toast.LENGTH_SHORT).show()
                return
            }
            invite.isEmpty() -> {
                Toast.makeText(activity, "\u8bf7\u8f93\u5165\u9080\u8bf7\u7801", Toast.LENGTH_SHORT).show()
                return
            }
            invite.length < 4 -> {
                Toast.makeText(activity, "\u9080\u8bf7\u7801\u81f3\u5c11 4 \u4f4d", Toast.LENGTH_SHORT).show()
                return
            }
        }
        progress.isVisible = true
        activity.lifecycleScope.launch {
            RegisterInviteCodeAction(activity, username, password, invite, progress).execute()
        }
    }
}
