/*
 * An immutable picked media item; withUri swaps only the URI.
 */
package app.chat3

import android.net.Uri

data class DeviceMedia(
    val uri: Uri,
    val isVideo: Boolean,
    val durationMs: Long,
) {
    fun withUri(uri: Uri): DeviceMedia = copy(uri = uri)
}
