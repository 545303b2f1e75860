package app.ui.insets

import android.view.View

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/** Adds the status-bar inset to the view's height (when a height is set) and to its top padding. */
class HeightPaddingInsetsListener(
    val baseHeight: Int,
    val basePaddingTop: Int
) : OnApplyWindowInsetsListener {

    /**
     * Height and padding are rebuilt from the constructor values on every call, so repeated inset
     * dispatches never add the inset twice.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insetHeight = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top

        // A baseHeight of zero or less leaves the view's height as laid out.
        if (baseHeight > 0) {
            val layoutParams = view.getLayoutParams()
            layoutParams.height = baseHeight + insetHeight
            view.setLayoutParams(layoutParams)
        }

        val paddingTop = basePaddingTop + insetHeight
        view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom())

        return windowInsets
    }
}
