/*
 * Uploads a picked image as the account avatar, then saves it to the profile. The image is staged
 * by MediaPreparer and sent to uploadThumbnail as a multipart JPEG part. The returned URL is
 * passed, with the current display name, to updateProfile, and the staged file is deleted
 * afterwards. A failure in any of these steps is caught and shown as a toast.
 */
package app.chat2

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.Toast
import app.media.MediaPreparer
import com.cysara.xiuliao.AccountCenterActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class AvatarUploadAction(
    private val activity: AccountCenterActivity,
    private val uri: Uri,
) {
    suspend fun execute() {
        activity.progressBar.visibility = View.VISIBLE
        // runCatching turns exceptions from staging, uploading or getOrThrow into a failed Result,
        // so the progress bar below is hidden on both outcomes.
        val result = runCatching {
            val staged = MediaPreparer.prepareMedia(activity, uri, "m.image")
            try {
                val body = MultipartBody.Part.createFormData(
                    "file",
                    "avatar_${System.currentTimeMillis()}.jpg",
                    staged.asRequestBody("image/jpeg".toMediaType()),
                )
                val upload = activity.repository.uploadThumbnail(body).getOrThrow()
                val current = activity.accountState
                // Falls back to username, then to an empty string, when accountState or its
                // displayName is null, because updateProfile takes a name alongside the avatar
                // URL.
                val displayName = current?.displayName ?: current?.username ?: ""
                activity.repository.updateProfile(displayName, upload.url).getOrThrow()
            } finally {
                // the staged copy is removed whether the upload worked or not
                staged.delete()
            }
        }
        activity.progressBar.visibility = View.GONE
        result
            .onSuccess {
                Toast.makeText(activity, "头像已更新", Toast.LENGTH_SHORT).show()
                activity.setResult(Activity.RESULT_OK)
                activity.loadAccount()
            }
            .onFailure {
                Toast.makeText(activity, it.message ?: "头像更新失败", Toast.LENGTH_SHORT).show()
            }
    }
}
