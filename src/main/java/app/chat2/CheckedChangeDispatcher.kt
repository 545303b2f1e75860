package app.chat2

import android.content.SharedPreferences
import android.widget.CompoundButton

/**
 * CheckedChange dispatch. Kinds 0 and 1 write a boolean pref.
 */
internal class CheckedChangeDispatcher(
    private val kind: Int,
    private val target: Any
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Kinds 0 and 1 need a SharedPreferences target; a wrong pairing throws
     * ClassCastException.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) { val target = target; when (kind) {
        0 -> (target as SharedPreferences).edit().putBoolean("notify_enabled", isChecked).apply()
        1 -> (target as SharedPreferences).edit().putBoolean("notify_sound", isChecked).apply()
        } }
}
