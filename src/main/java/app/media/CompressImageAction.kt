/*
 * Shrinks an image from a content Uri until its longer side is at most 2048 pixels, then writes it
 * as JPEG at quality 88 to a new temp file in the cache directory. The Uri is opened twice: first
 * to read only the bounds, which pick a power-of-two sample size, then to decode. A final exact
 * scale runs only if the decoded bitmap is still too large.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

class CompressImageAction(
    private val context: Context,
    private val uri: Uri
) {
    private val MAX_SIZE = 2048  // 最大边长
    private val TARGET_QUALITY = 88

    fun compress(): File {
        // 只解码边界获取尺寸
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }

        // 计算采样率
        var sampleSize = 1
        // Doubles the sample size until both sides fit. For example, 5000x3000 tries 2 (2500 is
        // still too wide), then 4, which gives 1250x750.
        while (options.outWidth / sampleSize > MAX_SIZE ||
            options.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2
        }

        // 解码图片
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        var bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, decodeOptions)
        } ?: throw IllegalStateException("无法读取图片")

        // 如果还是太大，继续缩放
        val scale = minOf(1f, MAX_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
        if (scale < 1f) {
            // coerceAtLeast(1) keeps a very thin image from scaling to a zero-pixel side.
            val newWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val newHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            // createScaledBitmap can return the same bitmap, so the source is recycled only when a
            // new one was made.
            if (scaled != bitmap) bitmap.recycle()
            bitmap = scaled
        }

        // 压缩到临时文件
        val tempFile = File.createTempFile("image_compressed_", ".jpg", context.cacheDir)
        tempFile.outputStream().buffered().use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, TARGET_QUALITY, out)) {
                throw IllegalStateException("图片压缩失败")
            }
        }
        bitmap.recycle()
        return tempFile
    }
}
