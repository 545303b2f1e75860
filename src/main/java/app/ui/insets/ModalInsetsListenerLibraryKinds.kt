// Library-internal branches split out of ModalInsetsListener.kt that nothing in the app reaches, kept out of the build.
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
     * Always yields initialPadding; the argument is only cast.
     */
    override fun apply(p0: Any?): Any? {
        p0 as Int?
        return this.initialPadding
    }
}
