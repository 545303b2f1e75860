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
     * gives the same result; the snapshot is passed on unchanged.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val snapshot = windowInsets
        val result = when (mode) {
            4 -> {
                val topPadding = snapshot.getInsets(WindowInsetsCompat.Type.statusBars()).top
                val paddingTop = initialPadding + topPadding
                view.setPadding(
                    view.getPaddingLeft(),
                    paddingTop,
                    view.getPaddingRight(),
                    view.getPaddingBottom()
                )
                snapshot
            }
            5 -> {
                val paddingBottom = initialPadding + snapshot.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    paddingBottom
                )
                snapshot
            }
            6 -> {
                val topMargin = initialPadding + snapshot.getInsets(WindowInsetsCompat.Type.statusBars()).top
                // Views whose layout params carry no margins are left untouched.
                val marginLp = view.getLayoutParams() as? ViewGroup.MarginLayoutParams
                if (marginLp != null) {
                    marginLp.topMargin = topMargin
                    view.setLayoutParams(marginLp)
                }
                snapshot
            }
            else -> {
                // Any other mode, including 3, pads the bottom by the larger of the two inset
                // types.
                val paddingBottom = initialPadding + maxOf(snapshot.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom, snapshot.getInsets(WindowInsetsCompat.Type.ime()).bottom)
                view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    paddingBottom
                )
                snapshot
            }
        }
        return result
    }
}
