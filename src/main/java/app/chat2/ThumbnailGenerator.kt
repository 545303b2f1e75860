/*
 * Extracts one frame from a local video, scales it so its longer side is at most 480 px, and
 * writes it as a JPEG into a temp file in the activity's cache directory. Any exception inside
 * runCatching becomes a null result, and the finally block releases the retriever on every path.
 */
package app.chat2

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Log
import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.CoroutineScope
import java.io.File
import kotlin.io.use

internal suspend fun CoroutineScope.generateThumbnail(videoFile: File, activity: ChatActivity): File? {
    return runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoFile.absolutePath)
            val started = System.nanoTime()
            val originalWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 480
            val originalHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 480
            // Missing or unparsable dimensions default to 480, and coerceAtLeast(1) avoids
            // dividing by zero. For example, 1920x1080 gives a scale of 0.25 and a 480x270 target,
            // while 320x240 is capped at a scale of 1 and stays unchanged.
            val scale = minOf(1f, 480f / maxOf(originalWidth, originalHeight).coerceAtLeast(1).toFloat())
            val targetWidth = (originalWidth * scale).toInt().coerceAtLeast(1)
            val targetHeight = (originalHeight * scale).toInt().coerceAtLeast(1)
            // A null frame returns null from the whole function, since runCatching is inline; the
            // finally block still releases the retriever.
            val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                MediaFrameLoader.getScaledThumbnail(retriever, targetWidth, targetHeight)
            } else {
                // Takes the sync frame nearest to 100,000 microseconds (0.1 s), then scales it.
                // The source is recycled only when createScaledBitmap returned a different bitmap.
                retriever.getFrameAtTime(100_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { source ->
                    val scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
                    if (scaled !== source) source.recycle()
                    scaled
                }
            } ?: return null
            Log.i("MediaUploadTiming", "stage=thumbnail elapsedMs=${(System.nanoTime() - started) / 1_000_000}")
            val output = File.createTempFile(
                "video_thumbnail_",
                ".jpg",
                activity.cacheDir,
            )
            output.outputStream().use { stream ->
                frame.compress(Bitmap.CompressFormat.JPEG, 78, stream)
            }
            frame.recycle()
            // A zero-length output means compression wrote nothing, so null is returned instead of
            // an empty file.
            output.takeIf { it.length() > 0 }
        } finally {
            retriever.release()
        }
    }.getOrNull()
}
