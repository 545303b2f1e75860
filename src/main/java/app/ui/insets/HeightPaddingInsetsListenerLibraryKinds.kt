// Library-internal branches split out of HeightPaddingInsetsListener.kt that nothing in the app reaches, kept out of the build.
package app.ui.insets

import android.view.View

import events.ListenerEvent
import player.PlayerEvents
import viewinsets.InsetsListener
import viewinsets.InsetsSnapshot

class HeightPaddingInsetsListener(
    val header1: Int,
    val basePaddingTop: Int
) : ListenerEvent, InsetsListener {

    override fun invoke(listener: Any?) {
        (listener as PlayerEvents).onSizeChanged(header1, basePaddingTop)
    }
}
