/*
 * Saves a video to the album on the IO dispatcher, then shows a success toast or the error message
 * on the calling context.
 */
package app.chat2

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
internal suspend fun Context.saveVideoInBackground(videoUrl: String) {
    val result = withContext(Dispatchers.IO) { saveVideoToAlbum(this@saveVideoInBackground, videoUrl) }
    result.onSuccess { Toast.makeText(this, "视频已保存到相册", Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(this, it.message ?: "视频保存失败", Toast.LENGTH_SHORT).show() }
}
