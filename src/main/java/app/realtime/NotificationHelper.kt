/*
 * Creates the two message notification channels and draws the letter avatars used as notification
 * icons. A shared IO coroutine scope is also exposed. Its SupervisorJob keeps one failed child
 * from cancelling the others.
 */
package app.realtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** 消息通知渠道 & 头像工具。 */
object NotificationHelper {

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    const val CHANNEL_ID = "im_messages"
    const val CHANNEL_ID_SILENT = "im_messages_silent"

    /**
     * 为有声/静音分别创建 NotificationChannel。
     */
    fun createChannels(context: Context) {
        // Channels exist only on API 26 and above. On older devices this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // ── 有声 ──
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel(
                    CHANNEL_ID,
                    "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    enableVibration(true)
                    setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT)
                }.let { nm.createNotificationChannel(it) }
            }
            // ── 静音 ──
            if (nm.getNotificationChannel(CHANNEL_ID_SILENT) == null) {
                NotificationChannel(
                    CHANNEL_ID_SILENT,
                    "Messages (silent)",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    enableVibration(false)
                    // Null sound and attributes make this channel silent, matching
                    // CHANNEL_ID_SILENT in MessageNotifier.
                    setSound(null, null)
                }.let { nm.createNotificationChannel(it) }
            }
        }
    }

    /** 基于名称生成稳定背景色的首字母头像 Bitmap。 */
    fun createAvatarBitmap(name: String): Bitmap {
        val size = 128
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Masking clears the sign bit, so a negative hash still gives a hue from 0 to 359. For
        // example, hash -1 becomes 2147483647, and 2147483647 % 360 = 127. The same name always
        // gets the same color.
        val hue = (name.hashCode() and 0x7FFFFFFF) % 360
        val bg = Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.55f, 0.88f))
        canvas.drawColor(bg)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = 58f
            typeface = Typeface.DEFAULT_BOLD
        }
        // This is the first non-space character, uppercased. A blank name shows "?".
        val letter = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
        // ascent is negative, so subtracting half of (descent + ascent) shifts the baseline down
        // and centers the glyph vertically in the 128-pixel square.
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint)
        return bmp
    }
}
