/*
 * Wraps the album save so any thrown exception becomes a failed Result.
 */
package app.chat2

import android.content.Context

suspend fun saveImageBlocking(
    context: Context,
    filePath: String,
): Result<Unit> =
    runCatching {
        AlbumSaver.saveImage(context, filePath)
    }
