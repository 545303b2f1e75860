package app.chat2

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.chat.CoroutineLauncher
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
        if (activity.selectedKeys.isEmpty()) {
            Toast.makeText(activity, "请选择联系人", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled before launching so repeated taps cannot start a second submission while this
        // one is running.
        activity.confirmButton.isEnabled = false
        CoroutineLauncher.launch(
            scope = activity.lifecycleScope,
            block = ForwardSubmitContinuation(activity, null),
        )
    }
}
