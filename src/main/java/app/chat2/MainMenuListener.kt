package app.chat2

import android.content.Intent
import android.view.MenuItem
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.chat.CoroutineLauncher
import com.cysara.xiuliao.CreateGroupActivity
import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.UserSearchActivity
import java.io.File
import listener.OnResultListener
import menu.MenuItemClickListener
import result.PermissionResultCallback

class MainMenuListener(
    val activity: MainActivity,
) : PermissionResultCallback, MenuItemClickListener, OnResultListener {

    override fun onCameraPermissionResult(result: Any) {
        // A false result does nothing.
        if (result as Boolean) {
            val uri = activity.pendingUri ?: return
            CoroutineLauncher.launch(
                scope = activity.lifecycleScope,
                block = QrCodeScanCoroutine(activity, uri, null),
            )
        }
    }

    override fun onMenuItemClick(item: MenuItem) {
        when (item.itemId) {
            1 -> activity.startActivity(Intent(activity, CreateGroupActivity::class.java))
            2 -> activity.startActivity(Intent(activity, UserSearchActivity::class.java))
            3 -> {
                // The directory is created first because createTempFile fails when it is missing.
                val tempDir = File(activity.cacheDir, "camera").apply { mkdirs() }
                val tempFile = File.createTempFile("qr_", ".jpg", tempDir)
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    tempFile
                )
                // Stored before launching so the result callback can read it; without it the
                // callback does nothing.
                activity.pendingUri = uri
                activity.activityLauncher.launch(uri)
            }
        }
    }
}
