/*
 * Handles the login button. It reads and validates the username, password and code inputs, then
 * shows the progress bar, disables the button and launches performLogin in the activity's
 * lifecycleScope, passing along the views it holds.
 */
package app.chat2

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cysara.xiuliao.LoginActivity
import kotlinx.coroutines.launch

class LoginClickListener(val usernameInput: TextInputEditText, val passwordInput: TextInputEditText, val codeInput: TextInputEditText, val activity: LoginActivity, val codeLayout: LinearLayout, val progressBar: ProgressBar, val loginButton: MaterialButton) : View.OnClickListener {
    public override fun onClick(view: View) {
        val username = usernameInput.text?.toString()?.trim() ?: ""
        // Unlike the username and the code, the password is not trimmed.
        val password = passwordInput.text?.toString() ?: ""
        val code = codeInput.text?.toString()?.trim() ?: ""
        if (!username.isBlank() && !password.isBlank()) {
            // The code is checked only while the code row is visible. A failed check keeps focus
            // on the code input and sends nothing.
            if (codeLayout.visibility == View.VISIBLE && !Regex("").matches(code)) {
                Toast.makeText(activity, "", Toast.LENGTH_SHORT).show()
                codeInput.requestFocus()
                return
            }
            progressBar.setVisibility(View.VISIBLE)
            // Disabling the button stops repeated taps while the login coroutine runs.
            loginButton.setEnabled(false)
            activity.lifecycleScope.launch { performLogin(activity, username, password, code, progressBar, loginButton, codeLayout, codeInput) }
            return
        }
        // Reached only when the username or password is blank.
        Toast.makeText(activity, "\u8bf7\u8f93\u5165\u7528\u6237\u540d\u548c\u5bc6\u7801", Toast.LENGTH_SHORT).show()
    }
}
