/*
 * Each digit key appends to a PIN buffer that is shared through its constructor values, then
 * redraws the dot markers. The sixth digit locks entry and starts loading, then launches
 * SendRedPacketCoroutine with the PIN. The onError handler unlocks entry, clears the buffer and
 * shows the message, so the user can type the PIN again.
 */
package app.chat2

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.RedPacketActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class PinDigitClickListener(
    val digit: Char,
    val locked: Ref.BooleanRef,
    val pinBuffer: StringBuilder,
    val pinView: TextView,
    val activity: RedPacketActivity,
    val amountText: String,
    val count: Int,
    val remark: String,
    val dialog: Dialog,
    val digitDots: ArrayList<*>
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Taps while a send is in flight, or after six digits, are ignored.
        if (locked.element) return
        if (pinBuffer.length >= 6) return

        pinBuffer.append(digit)
        // Clearing the text removes an earlier error message once a new digit is typed.
        pinView.text = ""
        RedPacketActivity.updateDotMarkers(digitDots, pinBuffer)
        if (pinBuffer.length == 6) {
            locked.element = true
            val pin = pinBuffer.toString()
            val onError = { msg: String ->
                locked.element = false
                pinBuffer.clear()
                RedPacketActivity.updateDotMarkers(digitDots, pinBuffer)
                pinView.text = msg
            }
            activity.setLoading(true)
            activity.lifecycleScope.launch {
                SendRedPacketCoroutine(activity, amountText, count, remark, pin, dialog, onError)()
            }
        }
    }
}
