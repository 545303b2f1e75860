/*
 * Click handler for one media tile in a message. A video goes to the holder's openMedia. An image
 * opens the image preview over every non-video entry of the album, starting at the tapped one.
 */
package app.chat3

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.chat.model.AlbumImage
import app.chat.model.ChatMessage
import app.preview.ImagePreviewIntents

class MediaClickListener(
    private val isVideo: Boolean,
    private val holder: RichMessageViewHolder,
    private val currentUrl: String,
    private val item: ChatMessage,
    private val container: FrameLayout,
    private val urls: List<String>,
    private val images: List<AlbumImage>
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (isVideo) {
            val title = item.body ?: "视频"
            // The container's last child is passed as the size label when it is a TextView,
            // otherwise null.
            val sizeLabel = (container.getChildAt(container.childCount - 1) as? TextView)
            holder.openMedia(currentUrl, title, false, sizeLabel)
            return
        }
        val photoUrls = ArrayList<String>()
        for ((i, url) in urls.withIndex()) {
            // images is matched to urls by index. A missing entry counts as non-video.
            val mime = images.getOrNull(i)?.mimeType ?: ""
            if (mime.startsWith("video/")) continue
            val resolved = RichMessageViewHolder.resolveMediaUrl(url)
            if (resolved != null) photoUrls.add(resolved)
        }
        // If currentUrl is not among the resolved URLs, indexOf gives -1 and the preview starts at
        // 0. An empty list falls back to currentUrl alone.
        val idx = photoUrls.indexOf(currentUrl).coerceAtLeast(0)
        holder.itemView.context.startActivity(
            ImagePreviewIntents.newIntent(holder.itemView.context, if (photoUrls.isEmpty()) listOf(currentUrl) else photoUrls, idx)
        )
    }
}
