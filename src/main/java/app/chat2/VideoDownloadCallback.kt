/*
 * Completes a video download on the media screen. It removes the key from downloadingUrls and
 * restores the view's icon and text size if the view still carries this key. It then opens the
 * player on the file's URI, or toasts when the file is null.
 */
package app.chat2

import android.net.Uri
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import com.cysara.xiuliao.RoomMediaActivity
import app.video.VideoPlayerIntents
import java.io.File

class VideoDownloadCallback(
    private val activity: RoomMediaActivity,
    private val key: String,
    private val view: TextView?,
    private val textSize: Float?,
    private val name: String
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        activity.downloadingUrls.remove(key)
        if (view != null && view.tag == key) {
            // Clearing the tag means later progress updates for this key no longer match this
            // view.
            view.tag = null
            view.text = if (file == null) "↓" else "▶"
            textSize?.let { view.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
        }
        if (file != null) {
            val uri = Uri.fromFile(file).toString()
            activity.startActivity(VideoPlayerIntents.newIntent(activity, uri, name, false, key))
        } else {
            Toast.makeText(activity, "视频下载失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }
}
