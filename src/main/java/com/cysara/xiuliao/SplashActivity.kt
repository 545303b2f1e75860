/*
 * Shows the splash layout edge-to-edge with transparent system bars and configures bar icon
 * appearance. It then hands the choice of the next screen to SplashNavigator, running in a
 * lifecycle-bound coroutine.
 */
package com.cysara.xiuliao

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import app.chat2.SplashNavigator
import app.remote.ChatRepository
import kotlinx.coroutines.launch

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Content draws behind the system bars, which is why both bar colors are set to
        // transparent below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = getColor(android.R.color.transparent)
        @Suppress("DEPRECATION")
        window.navigationBarColor = getColor(android.R.color.transparent)
        // 按系统版本选择窗口控制器实现
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = true
        // Android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // These properties exist only from API 29. Turning them off stops the system from
            // adding a contrast scrim behind the transparent bars.
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        val secondController = WindowInsetsControllerCompat(window, window.decorView)
        secondController.isAppearanceLightNavigationBars = false
        val repository = ChatRepository(this)
        // The coroutine is cancelled if the splash is destroyed before navigation finishes.
        lifecycleScope.launch { SplashNavigator(repository, this@SplashActivity).navigate() }
    }
}
