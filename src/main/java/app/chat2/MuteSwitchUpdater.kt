/*
 * Sends the room-wide mute setting to the repository and updates the profile screen from the
 * result. On success it stores the new flag in the cached room profile, sets the status text and
 * shows a toast. On failure it turns the switch, status text and mute state back to their previous
 * values.
 */
package app.chat2

import android.widget.TextView
import android.widget.Toast
import com.google.android.material.materialswitch.MaterialSwitch
import com.cysara.xiuliao.ProfileActivity

internal class MuteSwitchUpdater(
    private val activity: ProfileActivity,
    private val muted: Boolean,
    private val muteSwitch: MaterialSwitch,
    private val statusView: TextView
) {

    suspend fun update() {
        activity.repository.setAllMuted(activity.roomId, muted).onSuccess {
            activity.roomProfile = activity.roomProfile?.copy(allMuted = muted)
            statusView.text = if (muted) "已关群，全员禁言" else "已开群，成员可以发言"
            Toast.makeText(activity, if (muted) "已一键关群，全员禁言立即生效" else "已一键开群，已取消全员禁言", Toast.LENGTH_SHORT).show()
        }.onFailure {
            // Roll the switch back to the previous state
            muteSwitch.setOnCheckedChangeListener(null)
            muteSwitch.isChecked = !muted
            statusView.text = if (!muted) "已关群，全员禁言" else "已开群，成员可以发言"
            ProfileActivity.applyMuteState(activity, !muted)
            Toast.makeText(activity, it.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        }
        // Runs after either outcome, so the switch is usable again.
        muteSwitch.isEnabled = true
    }
}
