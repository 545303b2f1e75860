/*
 * Decodes a QR code from an image URI and acts on its text. A matrix-im friend-add link with a
 * username starts a friend request; any other text is shown in a dialog. Failures anywhere in
 * reading or decoding end in a single toast.
 */
package app.chat2

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.R
import kotlinx.coroutines.launch

internal suspend fun scanQrCode(activity: MainActivity, uri: Uri) {
    val result = runCatching {
        // If the stream cannot be opened or the image cannot be decoded, error() throws inside
        // runCatching and the result is a failure.
        val bitmap = activity.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream)
        } ?: error("照片读取失败")
        // The whole bitmap is copied into one ARGB int array, width times height in size, which is
        // the form RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }
    result.onSuccess { text ->
        val scannedFriend = runCatching { Uri.parse(text.trim()) }.getOrNull()?.takeIf {
            it.scheme == "matrix-im" && it.host == "friend" && it.path == "/add"
        }?.getQueryParameter("username")?.trim()
        if (!scannedFriend.isNullOrBlank()) {
            // The friend request runs in a new coroutine on the activity's lifecycle scope, so
            // this function returns without waiting for it.
            activity.lifecycleScope.launch {
                activity.sendFriendRequest(scannedFriend)
            }
        } else {
            AlertDialog.Builder(activity)
                .setTitle(R.string.scan_qr)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
    // Any failure, whether reading the image or finding no code, gives the same toast.
    if (result.exceptionOrNull() != null) {
        Toast.makeText(activity, "未识别到二维码，请重新拍摄", Toast.LENGTH_SHORT).show()
    }
}
