/*
 * Saves the avatar through AvatarImageSaver on the IO dispatcher, then reports success or failure
 * with a toast.
 */
package app.chat2

import android.widget.Toast
import com.cysara.xiuliao.ProfileActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProfileActivity.saveAvatarCoroutine() {
    val saver = AvatarImageSaver(this, profileName.text.toString())
    // Only the save runs on IO. The toasts below run back on the caller's context.
    val saveOutcome = withContext(Dispatchers.IO) { saver.save() }
    saveOutcome.onSuccess {
        Toast.makeText(this@saveAvatarCoroutine, "头像已保存到相册", Toast.LENGTH_SHORT).show()
    }
    saveOutcome.onFailure { failure ->
        Toast.makeText(this@saveAvatarCoroutine, failure.message ?: "保存失败", Toast.LENGTH_SHORT).show()
    }
}
