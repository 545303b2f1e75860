/*
 * Handles the main screen's popup items and the camera result used for QR scanning. Item 3 creates
 * a cache file, exposes it through the app's FileProvider, stores its URI on the activity and
 * launches the camera. When a photo is saved, onActivityResult reads that stored URI back and
 * scans it in a lifecycle-bound coroutine. scanPhotoUri links the two calls, so it must be set
 * before launch.
 */
package app.chat2

import android.content.Intent
import android.view.MenuItem
import android.widget.PopupMenu
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.cysara.xiuliao.CreateGroupActivity
import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.UserSearchActivity
import java.io.File
import kotlinx.coroutines.launch

/**
 * The "+" menu of the main screen and the result of its TakePicture launcher.
 */
class MainMenuListener(
    val activity: MainActivity,
) : ActivityResultCallback<Boolean>, PopupMenu.OnMenuItemClickListener {

    override fun onActivityResult(result: Boolean) {
        // A false result (no photo saved) does nothing.
        if (result) {
            // With no stored URI, the callback returns without scanning.
            val uri = activity.scanPhotoUri ?: return
            activity.lifecycleScope.launch { scanQrCode(activity, uri) }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> activity.startActivity(Intent(activity, CreateGroupActivity::class.java))
            2 -> activity.startActivity(Intent(activity, UserSearchActivity::class.java))
            3 -> {
                // createTempFile needs the directory to exist.
                val tempDir = File(activity.cacheDir, "camera").apply { mkdirs() }
                val tempFile = File.createTempFile("qr_", ".jpg", tempDir)
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    tempFile
                )
                activity.scanPhotoUri = uri
                activity.takePictureLauncher.launch(uri)
            }
            else -> return false
        }
        // Items 1 to 3 report the click as handled, and any other id returns false.
        return true
    }
}
