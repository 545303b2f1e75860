/*
 * Maps slider progress to an editor size. Mode 0 sets the brush width to (4 + progress) dp in
 * pixels, and any other mode sets the mosaic block size to 8 + progress.
 */
package app.chat2

import com.cysara.xiuliao.ImageEditorActivity

class EditorSizeSetter(
    private val activity: ImageEditorActivity,
    private val mode: Int
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        when (mode) {
            0 -> activity.editor.brushWidth = (4 + progress) * activity.resources.displayMetrics.density
            else -> activity.editor.mosaicBlockSize = 8 + progress
        }
    }
}
