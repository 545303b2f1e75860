package app.chat2

import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatActivity.loadMediaAttachments() {
    // The MediaStore query runs on IO. submitList runs back on the caller's context.
    val items = withContext(Dispatchers.IO) { loadRecentMedia(this@loadMediaAttachments) }
    mediaAttachmentAdapter.submitList(items)
}
