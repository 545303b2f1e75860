/*
 * Pinch handler for ZoomImageView. It multiplies the view's scale by each gesture step, clamps the
 * result to 1..maxScale, zooms about the fingers and re-centres the image. If the pinch ends below
 * 1.05, the image snaps back to its fitted size.
 */
package app.chat3

import android.view.ScaleGestureDetector

class ZoomScaleListener(
    private val zoomView: ZoomImageView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        zoomView.parent?.requestDisallowInterceptTouchEvent(true)
        return zoomView.drawable != null
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        var scaleFactor = zoomView.scale * detector.scaleFactor
        scaleFactor = scaleFactor.coerceIn(1f, zoomView.maxScale)
        // At scale 4, a step of 1.5 would give 6. That is clamped to 5, so the matrix is scaled by
        // only 1.25.
        val actualFactor = scaleFactor / zoomView.scale
        zoomView.scale = scaleFactor
        zoomView.zoomMatrix.postScale(actualFactor, actualFactor, detector.focusX, detector.focusY)
        zoomView.centerImage()
        zoomView.imageMatrix = zoomView.zoomMatrix
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        if (zoomView.scale < 1.05f) {
            zoomView.fitToView()
        }
    }
}
