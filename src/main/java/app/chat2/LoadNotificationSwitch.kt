/*
 * Fetches and saves the room list, then shows this room's mute state on the switch and label; a
 * room not in the list counts as unmuted.
 */
package app.chat2

import android.widget.Toast
import com.cysara.xiuliao.ProfileActivity
import com.cysara.xiuliao.R

suspend fun ProfileActivity.loadNotificationSwitch() {
    repository.fetchAndSaveRooms()
        .onSuccess { rooms ->
            val muted =
                rooms.firstOrNull { room ->
                    room.roomId == roomId
                }?.muted ?: false
            notificationSwitch.isChecked = muted
            notificationState.text = getString(
                if (muted) {
                    R.string.profile_notification_value_closed
                } else {
                    R.string.profile_notification_value_open
                },
            )
            // The listener is attached only after the initial isChecked is set, so showing the
            // loaded state does not trigger it.
            notificationSwitch.setOnCheckedChangeListener(ProfileCheckChangeListener(this, 0))
        }.onFailure {
            Toast.makeText(this@loadNotificationSwitch, it.message, Toast.LENGTH_SHORT).show()
        }
}
