/*
 * Image view that draws its drawable through one Matrix, zoomMatrix, and keeps the zoom level in
 * scale: 1 is the fitted size and maxScale is 5. ZoomScaleListener changes both during a pinch,
 * and other gestures go to ViewGestureListener. Any caller that edits zoomMatrix must assign it to
 * imageMatrix afterwards for the change to show.
 */
package app.chat3

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import app.gesture.ViewGestureListener

class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    val zoomMatrix = Matrix()
    var scale = 1f
    val maxScale = 5f
    private val scaleDetector = ScaleGestureDetector(context, ZoomScaleListener(this))
    private val gestureDetector = GestureDetector(context, ViewGestureListener(1, this))

    init {
        // The MATRIX scale type is needed for imageMatrix to be used when drawing.
        scaleType = ImageView.ScaleType.MATRIX
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // While zoomed in, the parent is told not to intercept, so a drag pans the image.
                // Once back at scale 1, the parent may take gestures again.
                if (scale > 1f) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (scale <= 1f) {
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post(FitToViewRunnable(this, 1))
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        post(FitToViewRunnable(this, 0))
    }

    fun fitToView() {
        val drawable = getDrawable() ?: return
        // Before layout the view has no size, and a drawable without an intrinsic size cannot be
        // fitted; in both cases the matrix is left unchanged.
        if (width <= 0 || height <= 0) return
        val w = drawable.intrinsicWidth
        val h = drawable.intrinsicHeight
        if (w <= 0 || h <= 0) return
        val contentWidth = (width - paddingLeft - paddingRight).toFloat()
        val contentHeight = (height - paddingTop - paddingBottom).toFloat()
        // A 1000×500 image in 500×500 content gives min(0.5, 1.0) = 0.5. It is drawn at 500×250
        // with ty = 125 to centre it vertically.
        val scaleToFit = minOf(contentWidth / w, contentHeight / h)
        val scaledW = w * scaleToFit
        val scaledH = h * scaleToFit
        val tx = paddingLeft + (contentWidth - scaledW) / 2f
        val ty = paddingTop + (contentHeight - scaledH) / 2f
        zoomMatrix.reset()
        zoomMatrix.postScale(scaleToFit, scaleToFit)
        zoomMatrix.postTranslate(tx, ty)
        scale = 1f
        imageMatrix = zoomMatrix
    }

    fun centerImage() {
        val drawable = getDrawable() ?: return
        val bounds = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        zoomMatrix.mapRect(bounds)
        val contentLeft = paddingLeft.toFloat()
        val contentTop = paddingTop.toFloat()
        val contentRight = (width - paddingRight).toFloat()
        val contentBottom = (height - paddingBottom).toFloat()
        val dx: Float
        val dy: Float
        // On each axis, an image smaller than the content is centred, and a larger one is shifted
        // just enough to close a gap at an edge. With content 0..500 and an image at 100..900, dx
        // = max(-400, min(-100, 0)) = -100, which moves the left edge to 0.
        if (bounds.width() <= contentRight - contentLeft) {
            dx = (contentLeft + contentRight) / 2f - bounds.centerX()
        } else {
            dx = maxOf(contentRight - bounds.right, minOf(contentLeft - bounds.left, 0f))
        }
        if (bounds.height() <= contentBottom - contentTop) {
            dy = (contentTop + contentBottom) / 2f - bounds.centerY()
        } else {
            dy = maxOf(contentBottom - bounds.bottom, minOf(contentTop - bounds.top, 0f))
        }
        zoomMatrix.postTranslate(dx, dy)
    }
}
