/*
 * Stateless helpers for the chat screens: a stable avatar color for a name, the clock time of a
 * timestamp, and the localpart of a Matrix user ID.
 */
package app.chat3

import com.cysara.xiuliao.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 聊天相关的纯工具函数，无需框架依赖。
 */
object ChatUtils {

    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    private val avatarColors = listOf(
        R.color.avatar_bg_1,
        R.color.avatar_bg_2,
        R.color.avatar_bg_3,
        R.color.avatar_bg_4,
        R.color.avatar_bg_5,
        R.color.avatar_bg_6
    )

    /**
     * 根据名字的哈希值取 avatar 背景色 (R.color.avatar_bg_*)。
     */
    fun pickAvatarColor(name: String): Int {
        // Masking with Int.MAX_VALUE clears the sign bit, so a negative hashCode still gives an
        // index from 0 to 5, and equal names always get the same color.
        val index = (name.hashCode() and Int.MAX_VALUE) % avatarColors.size
        return avatarColors[index]
    }

    /**
     * 格式化毫秒时间戳 → "HH:mm"。
     */
    fun formatTime(ts: Long?): String {
        // Null, zero and negative timestamps all give an empty string.
        return if (ts != null && ts > 0) timeFormat.format(Date(ts)) else ""
    }

    /**
     * Matrix 用户ID（如 @user:server.example）→ localpart；其他非空白输入原样返回。
     */
    fun extractUserName(userIdOrName: String?): String? {
        if (userIdOrName.isNullOrBlank()) return null
        // @user:server → user
        if (userIdOrName.startsWith("@") && userIdOrName.contains(":")) {
            // "@alice:example.org" becomes "alice"; only the first colon counts.
            return userIdOrName.substring(1, userIdOrName.indexOf(':'))
        }
        return userIdOrName
    }
}
