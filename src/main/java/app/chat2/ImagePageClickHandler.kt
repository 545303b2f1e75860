package app.chat2

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.cysara.xiuliao.ImagePreviewActivity

/** Saves the image on the current pager page, or the start image when there is no pager. */
class ImagePageClickHandler(val activity: ImagePreviewActivity, val images: List<String>, val pager: ViewPager2?, val startIndex: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // The pager position is clamped so images[index] stays in range. startIndex is used
        // unclamped. An empty list makes coerceIn throw.
        val index: Int = pager?.currentItem?.coerceIn(0, images.lastIndex) ?: startIndex
        AlbumSaver.save(activity, images[index])
    }
}
