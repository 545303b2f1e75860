package app.chat2

import android.view.View
import android.widget.Toast
import com.cysara.xiuliao.ForwardPickerActivity

class ForwardPickerClickListener(
    val activity: ForwardPickerActivity,
    val action: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Action 0 closes the picker; any other action submits the selection.
        if (action == 0) {
            activity.finish()
            return
        }
        // An empty selection only shows a prompt and leaves the button enabled.
        if (activity.selectedRoomIds.isEmpty()) {
            Toast.makeText(activity, "请选择联系人", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled before submitting so repeated taps cannot start a second submission.
        activity.confirmButton.isEnabled = false
        activity.submitForward()
    }
}
