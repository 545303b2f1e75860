/*
 * Wraps the gallery download so any thrown exception becomes a failed Result.
 */
package app.chat2

import android.content.Context

internal fun saveVideoToAlbum(context: Context, videoUrl: String): Result<Unit> = runCatching {
    downloadVideoToGallery(context, videoUrl)
}
