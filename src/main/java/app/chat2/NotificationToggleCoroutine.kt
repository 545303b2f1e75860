/*
 * Sends this room's notification preference to the repository. If that fails, it reverts the
 * switch, resets the state text and shows the error message.
 */
package app.chat2

import android.widget.Toast
import com.cysara.xiuliao.ProfileActivity
import com.cysara.xiuliao.R

suspend fun ProfileActivity.toggleNotificationsCoroutine(enabled: Boolean) {
    repository.updatePreferences(roomId, null, enabled, null).onFailure { error ->
        // Revert the switch without re-triggering its listener
        notificationSwitch.setOnCheckedChangeListener(null)
        // !enabled is the switch state before the user's toggle.
        notificationSwitch.isChecked = !enabled
        notificationState.text = getString(if (enabled) R.string.notifications_enabled_state else R.string.notifications_muted_state)
        // Reattaching the listener restores normal handling of later toggles.
        notificationSwitch.setOnCheckedChangeListener(ProfileCheckChangeListener(this, 1))
        Toast.makeText(this@toggleNotificationsCoroutine, error.message, Toast.LENGTH_SHORT).show()
    }
}
