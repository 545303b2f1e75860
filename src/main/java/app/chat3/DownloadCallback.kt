package app.chat3

import android.net.Uri
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import app.video.VideoPlayerIntents
import java.io.File

class DownloadCallback(
    private val owner: MessageAdapter,
    private val key: String,
    private val label: TextView?,
    private val textSize: Float?,
    private val host: RichMessageViewHolder,
    private val title: String,
    private val autoPlay: Boolean
) : (java.io.File?) -> Unit {

    /**
     * path is the downloaded file, or null when the download failed.
     */
    override fun invoke(path: File?) {
        // The key is removed on success and failure alike.
        owner.seenEventIds.remove(key)
        // The label is only touched if its tag still equals this key, so a recycled view now bound
        // to another message is left alone.
        if (label != null && label.tag == key) {
            label.tag = null
            label.text = if (path == null) "↓" else "▶"
            textSize?.let { label.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
        }
        if (path == null) {
            Toast.makeText(host.itemView.context, "视频下载失败，请重试", Toast.LENGTH_SHORT).show()
            return
        }
        host.itemView.context.startActivity(
            VideoPlayerIntents.newIntent(host.itemView.context, Uri.fromFile(path).toString(), title, autoPlay, key)
        )
    }
}
