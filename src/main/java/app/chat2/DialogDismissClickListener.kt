/*
 * Closes a dialog on click only while passwordSubmittingState is false. That flag is shared with
 * the PIN keypad listeners, so neither cancel control can close the pad while a submission is
 * running.
 */
package app.chat2

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class DialogDismissClickListener(
    private val passwordSubmittingState: Ref.BooleanRef,
    private val dialog: Dialog,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (type) {
            0 -> {
                if (!passwordSubmittingState.element) {
                    dialog.dismiss()
                }
            }
            else -> {
                if (!passwordSubmittingState.element) {
                    dialog.dismiss()
                }
            }
        }
    }
}
