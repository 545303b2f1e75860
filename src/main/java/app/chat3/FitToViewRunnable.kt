package app.chat3

/**
 * Posted by ZoomImageView after a new image (kind 0) or a new size (kind 1); both fit the image
 * to the view once layout has settled.
 */
class FitToViewRunnable(
    private val view: ZoomImageView,
    private val kind: Int
) : Runnable {
    override fun run() {
        view.fitToView()
    }
}
