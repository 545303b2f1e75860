package app.preview

import android.content.Context
import android.content.Intent
import com.cysara.xiuliao.ImagePreviewActivity

/** Builds the intent that opens ImagePreviewActivity on a list of image urls. */
object ImagePreviewIntents {
    /**
     * Null urls are left out. The screen opens at [index], which it clamps to the list, and also
     * gets that url as "image_url" for when the list is empty.
     */
    fun newIntent(context: Context, urls: List<String?>, index: Int = 0): Intent {
        val images = ArrayList(urls.filterNotNull())
        return Intent(context, ImagePreviewActivity::class.java)
            .putStringArrayListExtra("image_urls", images)
            .putExtra("image_index", index)
            .putExtra("image_url", images.getOrNull(index))
    }
}
