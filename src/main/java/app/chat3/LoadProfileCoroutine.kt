/*
 * Fills the profile header from the current user fetched through the repository. On success a
 * blank or missing display name falls back to the username, and the avatar is either loaded
 * asynchronously with Coil or replaced by a padded default icon. On failure the username kept in
 * the session store is shown, or a dash, and the error message is toasted.
 */
package app.chat3

import com.cysara.xiuliao.BuildConfig
import android.widget.ImageView
import android.widget.Toast
import coil.Coil
import coil.request.ImageRequest
import com.cysara.xiuliao.R

suspend fun MeFragment.loadProfile() {

    val result = repository.fetchCurrentUser()
    result.onSuccess { user ->
        val displayName = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
        usernameText.setText(displayName)
        accountText.setText("账号: ${user.username}")

        val avatarUrl = user.avatarUrl?.takeIf { it.isNotBlank() }
        if (avatarUrl != null) {
            // A loaded photo fills the view edge to edge, undoing the padding and scale type that
            // the default-icon branch sets.
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP)
            avatarView.setPadding(0, 0, 0, 0)
            // Relative avatar paths are resolved against the server root
            val imageUrl = if (avatarUrl.startsWith("http")) avatarUrl else BuildConfig.API_BASE_URL + avatarUrl.trimStart('/')
            val imageLoader = Coil.imageLoader(avatarView.context)
            val builder = ImageRequest.Builder(avatarView.context)
            builder.data(imageUrl)
            builder.target(avatarView)
            builder.crossfade(true)
            builder.placeholder(R.drawable.ic_person_product)
            builder.error(R.drawable.ic_person_product)
            imageLoader.enqueue(builder.build())
        } else {
            avatarView.setImageResource(R.drawable.ic_person_product)
            // Converts 12dp of padding to pixels: at density 2.0 this gives 24px, which keeps the
            // default icon inset within the frame.
            val padding = (12 * requireContext().resources.displayMetrics.density).toInt()
            avatarView.setPadding(padding, padding, padding, padding)
            avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        }
    }.onFailure { e ->

        usernameText.setText(repository.sessionStore.getUsername() ?: "-")
        accountText.setText("账号: ${repository.sessionStore.getUsername() ?: "-"}")
        Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
    }
}
