package app.ui.insets

import android.view.View

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/** Adds the status-bar inset to the view's height (when a height is set) and to its top padding. */
class HeightPaddingInsetsListener(
    val header1: Int,
    val basePaddingTop: Int
) : OnApplyWindowInsetsListener {

    /**
     * Height and padding are rebuilt from the constructor values on every call, so repeated inset
     * dispatches never add the inset twice.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val snapshot = windowInsets
        val insetHeight = snapshot.getInsets(WindowInsetsCompat.Type.statusBars()).top

        // A header1 of zero or less leaves the view's height as laid out.
        if (header1 > 0) {
            val layoutParams = view.getLayoutParams()
            layoutParams.height = header1 + insetHeight
            view.setLayoutParams(layoutParams)
        }

        val paddingTop = basePaddingTop + insetHeight
        view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom())

        return windowInsets
    }
}
