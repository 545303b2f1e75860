package app.chat2

import com.cysara.xiuliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatActivity.loadMediaAttachments() {
    // The MediaStore query runs on IO. setItems runs back on the caller's context.
    val items = withContext(Dispatchers.IO) { loadRecentMedia(this@loadMediaAttachments) }
    mediaAttachmentAdapter.setItems(items)
}
