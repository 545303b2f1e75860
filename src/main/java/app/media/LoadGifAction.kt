/*
 * Hands the Uri to MediaPreparer.copyUriToTempFile with "gif" and returns its file.
 */
package app.media

import android.content.Context
import android.net.Uri
import java.io.File

class LoadGifAction(
    private val context: Context,
    private val uri: Uri
) {
    fun load(): File {
        return MediaPreparer.copyUriToTempFile(context, uri, "gif")
    }
}
