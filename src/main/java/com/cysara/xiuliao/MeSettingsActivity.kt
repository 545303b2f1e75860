/*
 * Shows one of three settings sections, chosen by the "section" extra, hides the other two and
 * sets the toolbar title to match. Both notification switches start from im_me_prefs with a
 * default of true, and each hands its changes to a CheckedChangeDispatcher with its own index (0
 * or 1) and the prefs. Logout first asks for confirmation, and only the positive button goes on to
 * DialogClickListener.
 */
package com.cysara.xiuliao

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.chat2.CheckedChangeDispatcher
import app.chat2.DialogClickListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * One settings section of the Me tab: "privacy" (account and logout), "notify" (message
 * notification switches, in prefs im_me_prefs, which MessageNotifier reads) or "language".
 */
class MeSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me_settings)
        // A missing extra falls back to "privacy".
        val section = intent.getStringExtra(EXTRA_SECTION) ?: "privacy"
        findViewById<MaterialToolbar>(R.id.meSettingsToolbar).apply {
            title = when (section) {
                "notify" -> "消息通知"
                "language" -> "语言"
                else -> "隐私与安全"
            }
            setNavigationOnClickListener { finish() }
        }
        findViewById<View>(R.id.privacySection).visibility = if (section == "privacy") View.VISIBLE else View.GONE
        findViewById<View>(R.id.notifySection).visibility = if (section == "notify") View.VISIBLE else View.GONE
        findViewById<View>(R.id.languageSection).visibility = if (section == "language") View.VISIBLE else View.GONE

        val prefs = getSharedPreferences("im_me_prefs", Context.MODE_PRIVATE)
        findViewById<MaterialSwitch>(R.id.notifyEnabledSwitch).apply {
            // Setting isChecked before the listener is attached means showing the stored value
            // doesn't fire the listener. With nothing stored, notifications and sound both show as
            // on.
            isChecked = prefs.getBoolean("notify_enabled", true)
            setOnCheckedChangeListener(CheckedChangeDispatcher(0, prefs))
        }
        findViewById<MaterialSwitch>(R.id.notifySoundSwitch).apply {
            isChecked = prefs.getBoolean("notify_sound", true)
            setOnCheckedChangeListener(CheckedChangeDispatcher(1, prefs))
        }
        findViewById<View>(R.id.meSettingsLogout).setOnClickListener {
            // The negative button has a null listener, so "cancel" only dismisses the dialog.
            AlertDialog.Builder(this)
                .setMessage("确定退出登录？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", DialogClickListener(4, this))
                .show()
        }
    }

    companion object {
        private const val EXTRA_SECTION = "section"

        /**
         * The section should be one of the strings onCreate compares against.
         */
        fun createIntent(context: Context, section: String): Intent =
            Intent(context, MeSettingsActivity::class.java).putExtra(EXTRA_SECTION, section)
    }
}
