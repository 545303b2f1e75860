/*
 * Draws a 1080×1080 avatar (the first character of letterSource in bold white, centered on the
 * primary_500 color) and saves it as a PNG in the shared images collection through MediaStore.
 * Every step runs inside runCatching, so a failed insert, a failed stream open or a failed write
 * comes back as a failed Result instead of throwing. On success the Result holds the Boolean
 * returned by compress.
 */
package app.chat2

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.provider.MediaStore
import com.cysara.xiuliao.R
import java.util.Locale

class AvatarImageSaver(private val context: Context, private val letterSource: String) {
    fun save(): Result<Boolean> = runCatching {
        val size = 1080
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // 绘制背景
        canvas.drawColor(context.getColor(R.color.primary_500))

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 430f
            textAlign = Paint.Align.CENTER
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        
        // ascent is negative and descent positive, so their average is the distance from the
        // baseline to the glyph's middle; with ascent -400 and descent 100 the offset is -150,
        // which puts the baseline at 690 so the letter centers at 540.
        val textOffset = (paint.descent() + paint.ascent()) / 2f
        // Only the first character is drawn, upper-cased with the ROOT locale; an empty
        // letterSource draws "?".
        val letter = letterSource.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
        canvas.drawText(letter, size / 2f, size / 2f - textOffset, paint)

        val name = "Matrix-IM-$letterSource-${System.currentTimeMillis()}.png"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH exists only from Android Q, so on older versions the subfolder is not
            // set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/即时通讯")
            }
        }

        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IllegalStateException("无法创建图片")
        val out = context.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("无法保存图片")
        out.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
