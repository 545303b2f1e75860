/*
 * Finishes a credentials login by awaiting the repository, restoring the progress bar and button,
 * and then either starting services and opening the main screen or toasting the error. For the
 * verification-code errors, it also shows the code field. The view updates after the suspending
 * call must run on the main thread.
 */
package app.chat2

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import app.dispatch.DispatchTask
import app.remote.ChatRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cysara.xiuliao.LoginActivity
import com.cysara.xiuliao.MainActivity

suspend fun performLogin(
    activity: LoginActivity,
    account: String,
    password: String,
    otp: String,
    progressBar: ProgressBar,
    loginButton: MaterialButton,
    codeLayout: LinearLayout,
    codeInput: TextInputEditText,
) {
    // A blank code, such as "" or "  ", is sent as null.
    val result = activity.repository.loginWithCredentials(account, password, otp.ifBlank { null })
    // Reset before the result is examined, so success and failure both leave the button enabled.
    progressBar.visibility = View.GONE
    loginButton.isEnabled = true
    result.onSuccess {
        ChatRepository(activity).startServices()
        activity.startActivity(Intent(activity, MainActivity::class.java))
        // Finishing removes the login screen from the back stack.
        activity.finish()
    }.onFailure { throwable ->
        val message = throwable.message ?: "登录失败"
        // These server messages mean a Google verification code is required.
        if (message.contains("已开启 Google 验证") || message.contains("请输入 6 位动态验证码") || message.contains("Google 动态验证码错误")) {
            codeLayout.visibility = View.VISIBLE
            codeInput.requestFocus()
            // post queues the task on the view's thread, so it runs after the current work,
            // including the focus request.
            codeInput.post(DispatchTask(23, activity, codeInput))
        }
        // Shown for every failure, the code-required ones included, with a fallback when the
        // message is null.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
