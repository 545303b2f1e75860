package app.video

import android.content.Context
import android.content.Intent
import com.cysara.xiuliao.VideoPlayerActivity

/** Builds the intent that opens VideoPlayerActivity. */
object VideoPlayerIntents {
    /**
     * [url] is what plays (often a downloaded file's uri); [sourceUrl] is the remote address the
     * "保存视频" action downloads. [round] shows the video in a round frame.
     */
    fun newIntent(context: Context, url: String, title: String, round: Boolean, sourceUrl: String): Intent =
        Intent(context, VideoPlayerActivity::class.java)
            .putExtra("video_url", url)
            .putExtra("video_title", title)
            .putExtra("round_video", round)
            .putExtra("video_source_url", sourceUrl)
}
