// Library-internal branches split out of CheckedChangeDispatcher.kt that nothing in the app reaches, kept out of the build.
package app.chat2

import android.content.SharedPreferences
import android.widget.CompoundButton
import com.google.android.material.chip.Chip

/**
 * CheckedChange dispatch. Kinds 0 and 1 write a boolean pref; other kinds
 * forward to the chip's h0 listener.
 */
internal class CheckedChangeDispatcher(
    private val kind: Int,
    private val target: Any
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Kinds 0 and 1 need a SharedPreferences target and other kinds a Chip; a wrong pairing throws
     * ClassCastException.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) { val target = target; when (kind) {
        else -> (target as Chip).h0?.onCheckedChanged(button, isChecked) } }
}
