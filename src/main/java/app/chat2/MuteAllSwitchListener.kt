package app.chat2

import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.materialswitch.MaterialSwitch
import com.cysara.xiuliao.ProfileActivity
import kotlinx.coroutines.launch

class MuteAllSwitchListener(
    private val toggle: MaterialSwitch,
    private val activity: ProfileActivity,
    private val statusView: TextView
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // The switch is disabled at once so taps can't start overlapping saves. Nothing here
        // re-enables it; the toggle goes to MuteSwitchUpdater.
        toggle.isEnabled = false
        // The save is tied to the activity lifecycle and is cancelled when it is destroyed.
        activity.lifecycleScope.launch {
            MuteSwitchUpdater(activity, isChecked, toggle, statusView).update()
        }
    }
}
