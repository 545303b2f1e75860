/*
 * Saves an image to the album off the main thread, then toasts success or the error.
 */
package app.chat2

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveImageToAlbum(context: Context, filePath: String) {
        withContext(Dispatchers.IO) {
            saveImageBlocking(context, filePath)
        }.onSuccess {
            // The toasts run after withContext returns, back on the caller's dispatcher.
            Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(context, it.message ?: "图片保存失败", Toast.LENGTH_SHORT).show()
        }
    }
