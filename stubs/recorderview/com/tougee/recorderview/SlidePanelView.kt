/*
 * STAND-IN. The voice-record widget of the com.tougee.recorderview library is served by no package
 * registry, so this plain view takes its place. It has only the members the app calls: the
 * record button (binding.recordIb), the amplitude of the recording circle (binding.b.setAmplitude)
 * and the slide-to-cancel callback. It records nothing and draws no animation.
 */
package com.tougee.recorderview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton

class SlidePanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The recording circle; it only keeps the last amplitude it was given. */
    class RecordCircle {
        var amplitude: Double = 0.0
            private set

        fun setAmplitude(value: Double) {
            amplitude = value
        }
    }

    class Binding(val recordIb: ImageButton, val b: RecordCircle)

    /** Told when the user slides to cancel; set by the host. */
    var callback: Any? = null

    val binding = Binding(
        ImageButton(context).also { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) },
        RecordCircle(),
    )
}
