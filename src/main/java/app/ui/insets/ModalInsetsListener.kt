package app.ui.insets

import android.view.View
import android.view.ViewGroup

import analytics.EventStamp
import analytics.MetricsCollector
import events.ListenerEvent
import functions.ValueMapper
import player.MediaState
import player.PlayerEvents
import viewinsets.InsetsListener
import viewinsets.InsetsSnapshot

/** Mode-switched callback: applies window insets to padding or margin, or dispatches player and metrics events. */
class ModalInsetsListener(
    val initialPadding: Int,
    val mode: Int
) : ListenerEvent, ValueMapper, InsetsListener {

    /**
     * Fixes mode 3; the stamp and both media states are ignored.
     */
    constructor(eventStamp: EventStamp, initialPadding: Int, first: MediaState, second: MediaState) : this(initialPadding, 3)

    override fun invoke(t: Any?) {
        when (this.mode) {
            0 -> (t as PlayerEvents).onStateChanged(this.initialPadding)
            1 -> (t as PlayerEvents).onModeChanged(this.initialPadding)
            else -> {
                val collector = t as MetricsCollector
                // Only an initialPadding of 1 sets the flag; lastReason is written for every
                // value.
                if (this.initialPadding == 1) {
                    collector.flagged = true
                }
                collector.lastReason = this.initialPadding
            }
        }
    }

    /**
     * Each branch adds the inset to initialPadding, not to the current value, so reapplying insets
     * gives the same result; the snapshot is passed on unchanged.
     */
    override fun onApplyInsets(view: View, windowInsets: InsetsSnapshot): InsetsSnapshot {
        val snapshot = windowInsets
        val result = when (mode) {
            4 -> {
                val topPadding = snapshot.impl.insetsOf(1).top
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
                val paddingBottom = initialPadding + snapshot.impl.insetsOf(2).bottom
                view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    paddingBottom
                )
                snapshot
            }
            6 -> {
                val topMargin = initialPadding + snapshot.impl.insetsOf(1).top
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
                val paddingBottom = initialPadding + maxOf(snapshot.impl.insetsOf(2).bottom, snapshot.impl.insetsOf(8).bottom)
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

    /**
     * Always yields initialPadding; the argument is only cast.
     */
    override fun apply(p0: Any?): Any? {
        p0 as Int?
        return this.initialPadding
    }
}
