package com.cysara.xiuliao

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.V_2
import A.p0_2
import C4.F_2
import app.chat2.SplashNavigator
import app.remote.ChatRepository
import h.l_2
import J.g_2
import J0.I0_2
import J0.J0_2
import J0.K0_2
import J0.L0_2
import n1.t_2

@SuppressLint("CustomSplashScreen")
class SplashActivity : l_2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        g_2.O(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = getColor(android.R.color.transparent)
        @Suppress("DEPRECATION")
        window.navigationBarColor = getColor(android.R.color.transparent)
        // 按系统版本选择窗口控制器实现
        val decorHelper = p0_2(window.decorView)
        val controller: T4.l_2 = when {
            Build.VERSION.SDK_INT >= 35 -> L0_2(window, decorHelper)
            Build.VERSION.SDK_INT >= 30 -> K0_2(window, decorHelper)
            Build.VERSION.SDK_INT >= 26 -> J0_2(window, decorHelper)
            else -> I0_2(window, decorHelper)
        }
        controller.K(false)
        controller.J(true)
        // Android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            t_2.m(window)
            t_2.r(window)
        }
        val secondDecorHelper = p0_2(window.decorView)
        val secondController: T4.l_2 = when {
            Build.VERSION.SDK_INT >= 35 -> L0_2(window, secondDecorHelper)
            Build.VERSION.SDK_INT >= 30 -> K0_2(window, secondDecorHelper)
            Build.VERSION.SDK_INT >= 26 -> J0_2(window, secondDecorHelper)
            else -> I0_2(window, secondDecorHelper)
        }
        secondController.J(false)
        val repository = ChatRepository(this)
        F_2.f(V_2.e(this), null, SplashNavigator(repository, this, null), 3)
    }
}
