/*
 * Sets the editor's brush color to this listener's color when clicked, then highlights the swatch
 * at its index.
 */
package app.chat2

import android.view.View
import com.cysara.xiuliao.ImageEditorActivity

class BrushColorClickListener(
    private val activity: ImageEditorActivity,
    private val color: Int,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.editor.brushColor = color
        activity.highlightColor(index)
    }
}
