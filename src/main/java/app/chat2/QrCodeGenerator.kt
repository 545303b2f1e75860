/*
 * Scales a 240dp side to pixels using the display density, has ZXing fill a square bit matrix of
 * that size with a one-module quiet zone, then copies the matrix into an ARGB pixel array row by
 * row.
 */
package app.chat2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Encodes text as a black-on-white QR code bitmap of about 240dp per side.
 */
internal object QrCodeGenerator {
    operator fun invoke(context: Context, text: String): Bitmap {
        val size = (240 * context.resources.displayMetrics.density).toInt()
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        // Pixels are row-major, so index i is column i % size and row i / size; with size 480, i =
        // 481 is cell (1, 1).
        val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
