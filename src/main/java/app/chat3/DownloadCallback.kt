package app.chat3

import android.net.Uri
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import app.video.VideoPlayerIntents
import java.io.File

class DownloadCallback(
    private val owner: MessageAdapter,
    private val url: String,
    private val label: TextView?,
    private val textSize: Float?,
    private val holder: RichMessageViewHolder,
    private val title: String,
    private val roundVideo: Boolean
) : (File?) -> Unit {

    /**
     * file is the downloaded file, or null when the download failed.
     */
    override fun invoke(file: File?) {
        // The url is removed on success and failure alike.
        owner.downloadingUrls.remove(url)
        // The label is only touched if its tag still equals this url, so a recycled view now bound
        // to another message is left alone.
        if (label != null && label.tag == url) {
            label.tag = null
            label.text = if (file == null) "↓" else "▶"
            textSize?.let { label.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
        }
        if (file == null) {
            Toast.makeText(holder.itemView.context, "视频下载失败，请重试", Toast.LENGTH_SHORT).show()
            return
        }
        holder.itemView.context.startActivity(
            VideoPlayerIntents.newIntent(holder.itemView.context, Uri.fromFile(file).toString(), title, roundVideo, url)
        )
    }
}
