/*
 * Handles clicks on the group-creation screen. Mode 0 closes the activity. Any other mode checks
 * the entered name and the friend selection, then launches createGroupTask in the activity's
 * lifecycle scope.
 */
package app.chat2

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.CreateGroupActivity
import kotlinx.coroutines.launch

class CreateGroupClickListener(
    private val activity: CreateGroupActivity,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                activity.finish()
            }
            else -> {
                // Null text becomes an empty string, which then fails the blank check.
                val groupName = activity.groupNameInput.text?.toString()?.trim().orEmpty()
                if (groupName.isBlank() || activity.selectedUsernames.isEmpty()) {
                    Toast.makeText(
                        activity,
                        "请输入群聊名称并至少选择一位好友",
                        Toast.LENGTH_SHORT,
                    ).show()
                    return
                }

                // Disabling the button before launching stops repeat taps from starting a second
                // task; nothing in this listener re-enables it.
                activity.createButton.isEnabled = false
                activity.lifecycleScope.launch {
                    createGroupTask(
                        activity,
                        groupName,
                    )
                }
            }
        }
    }
}
