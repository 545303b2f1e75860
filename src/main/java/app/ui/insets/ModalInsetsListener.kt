/*
 * Applies one window inset to one edge of a view, with mode choosing the inset and whether it goes
 * to padding or to the top margin. Apart from its two constructor values the listener holds no
 * state, so insets can be dispatched to it any number of times.
 */
package app.ui.insets

import android.view.View
import android.view.ViewGroup

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/** Mode-switched callback: applies window insets to padding or margin. */
class ModalInsetsListener(
    val initialPadding: Int,
    val mode: Int
) : OnApplyWindowInsetsListener {

    /**
     * Each branch adds the inset to initialPadding, not to the current value, so reapplying insets
     * gives the same result; the insets are passed on unchanged.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // Only 4, 5 and 6 have their own branches; any other value, zero or negative included,
        // takes the keyboard-aware bottom branch.
        return when (mode) {
            4 -> {
                val topPadding = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                val paddingTop = initialPadding + topPadding
                view.setPadding(
                    view.getPaddingLeft(),
                    paddingTop,
                    view.getPaddingRight(),
                    view.getPaddingBottom()
                )
                windowInsets
            }
            5 -> {
                val paddingBottom = initialPadding + windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    paddingBottom
                )
                windowInsets
            }
            6 -> {
                val topMargin = initialPadding + windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                // If the layout params carry no margins, the as? cast gives null and the view is
                // not changed.
                val marginLp = view.getLayoutParams() as? ViewGroup.MarginLayoutParams
                if (marginLp != null) {
                    marginLp.topMargin = topMargin
                    view.setLayoutParams(marginLp)
                }
                windowInsets
            }
            else -> {
                // Uses the larger of the two bottoms: initialPadding 16 with navigation bar 48 and
                // IME 800 gives 816, and with IME 0 it gives 64.
                val paddingBottom = initialPadding + maxOf(windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom, windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
                view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    paddingBottom
                )
                windowInsets
            }
        }
    }
}
