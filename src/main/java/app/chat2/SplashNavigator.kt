/*
 * After a fixed 1.2 s pause, routes from the splash screen to nickname setup, the main screen or
 * registration based on the stored session. It then finishes the splash so Back doesn't return to
 * it.
 */
package app.chat2

import android.content.Context
import android.content.Intent
import app.remote.ChatRepository
import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.RegisterActivity
import com.cysara.xiuliao.RegisterNicknameActivity
import com.cysara.xiuliao.SplashActivity
import kotlinx.coroutines.delay

class SplashNavigator(
    private val repository: ChatRepository,
    private val activity: SplashActivity
) {
    suspend fun navigate() {
        delay(1200)
        val token = repository.sessionStore.getToken()
        // Order matters: a token with the needs_nickname flag goes to nickname setup first, and a
        // token alone goes to main. Without a token the user goes to registration, whatever the
        // flag says.
        val intent = when {
            token != null && repository.appContext.getSharedPreferences("auth_flow", Context.MODE_PRIVATE)
                .getBoolean("needs_nickname", false) -> {
                Intent(activity, RegisterNicknameActivity::class.java)
                    .putExtra("username", repository.sessionStore.getUsername())
            }
            repository.sessionStore.getToken() != null -> Intent(activity, MainActivity::class.java)
            else -> Intent(activity, RegisterActivity::class.java)
        }
        activity.startActivity(intent)
        activity.finish()
    }
}
