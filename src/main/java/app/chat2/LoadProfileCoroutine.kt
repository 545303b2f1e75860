/*
 * Loads the current user for the account screen and fills the nickname and avatar views, with the
 * progress bar shown while the fetch runs. On success the user is stored in accountState and the
 * avatar is loaded with Coil. On failure the cached name is shown and the error message is
 * toasted. It suspends, so it must be called from a coroutine such as the activity's lifecycle
 * scope.
 */
package app.chat2

import com.cysara.xiuliao.BuildConfig
import android.widget.Toast
import androidx.core.view.isVisible
import coil.Coil
import coil.request.ImageRequest
import com.cysara.xiuliao.AccountCenterActivity
import com.cysara.xiuliao.R

internal class LoadProfileCoroutine(
    private val activity: AccountCenterActivity
) {
    suspend operator fun invoke() {
        activity.progressBar.isVisible = true
        val repository = activity.repository
        repository.fetchCurrentUser()
            .onSuccess { user ->
                activity.accountState = user
                // A null or blank display name falls back to the username.
                activity.nicknameText.text = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
                val avatar = user.avatarUrl?.takeIf { it.isNotBlank() }
                if (avatar == null) {
                    activity.avatarImage.setImageResource(R.drawable.ic_avatar_placeholder)
                } else {
                    // Relative avatar paths are served from the API host
                    val url = if (avatar.startsWith("http")) avatar else BuildConfig.API_BASE_URL + avatar.trimStart('/')
                    // enqueue returns at once, so the image may still be loading when the progress
                    // bar is hidden below.
                    Coil.imageLoader(activity.avatarImage.context).enqueue(
                        ImageRequest.Builder(activity.avatarImage.context)
                            .data(url)
                            .target(activity.avatarImage)
                            .crossfade(true)
                            .placeholder(R.drawable.ic_avatar_placeholder)
                            .error(R.drawable.ic_avatar_placeholder)
                            .build()
                    )
                }
            }.onFailure { error ->
                activity.nicknameText.text = repository.sessionStore.cachedName().orEmpty()
                Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
            }
        // This runs after either outcome, but only if fetchCurrentUser returns rather than throws.
        activity.progressBar.isVisible = false
    }
}
