package app.ui.insets

import android.view.View

import events.ListenerEvent
import player.PlayerEvents
import viewinsets.InsetsListener
import viewinsets.InsetsSnapshot

/** Adds the status-bar inset to the view's height (when a height is set) and to its top padding. */
class HeightPaddingInsetsListener(
    val header1: Int,
    val basePaddingTop: Int
) : ListenerEvent, InsetsListener {

    /**
     * Height and padding are rebuilt from the constructor values on every call, so repeated inset
     * dispatches never add the inset twice.
     */
    override fun onApplyInsets(view: View, windowInsets: InsetsSnapshot): InsetsSnapshot {
        val snapshot = windowInsets
        val coreInsets = snapshot.impl
        val insetHeight = coreInsets.insetsOf(1).top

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

    override fun invoke(listener: Any?) {
        (listener as PlayerEvents).onSizeChanged(header1, basePaddingTop)
    }
}
