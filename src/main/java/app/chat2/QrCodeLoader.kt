/*
 * Fetches the current user, fills the name and account labels, loads the avatar with Coil, and
 * renders an add-friend QR code off the main thread; a fetch failure only shows a toast.
 */
package app.chat2

import com.cysara.xiuliao.BuildConfig
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.remote.ChatRepository
import coil.Coil
import coil.request.ImageRequest
import com.cysara.xiuliao.MyQrActivity
import com.cysara.xiuliao.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
internal suspend fun loadMyCard(
    repository: ChatRepository,
    nameText: TextView,
    accountText: TextView,
    avatarImage: ImageView,
    qrImage: ImageView,
    context: MyQrActivity
) {
    repository.fetchCurrentUser().onSuccess { session ->
        nameText.text = session.displayName?.ifBlank { null } ?: session.username
        accountText.text = buildString { append("账号: "); append(session.username) }
        session.avatarUrl?.takeIf { it.isNotBlank() }?.let { avatarUrl ->
            val fullUrl = if (avatarUrl.contains("http")) avatarUrl else "${BuildConfig.API_BASE_URL}${avatarUrl.trimStart('/')}"
            val loader = Coil.imageLoader(avatarImage.context)
            loader.enqueue(ImageRequest.Builder(avatarImage.context)
                .data(fullUrl).target(avatarImage).placeholder(R.drawable.ic_person_product).error(R.drawable.ic_person_product).build())
        }
        val qrContent = "matrix-im://friend/add?username=${session.username}"
        val bitmap = withContext(Dispatchers.Default) { QrCodeGenerator(context, qrContent) }
        qrImage.setImageBitmap(bitmap)
    }.onFailure {
        Toast.makeText(context, it.message ?: "二维码生成失败", Toast.LENGTH_SHORT).show()
    }
}
