package motion

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout

/** Fades the profile's close button out as the hero avatar opens, and back in as it closes. */
class MotionTransitionListener(private val closeButton: View) : MotionLayout.TransitionListener {
    override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) = Unit

    override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {
        closeButton.alpha = 1f - progress
    }

    override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) = Unit

    override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) = Unit
}
