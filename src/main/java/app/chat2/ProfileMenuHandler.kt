package app.chat2

import android.app.AlertDialog
import android.content.Intent
import android.view.MenuItem
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope
import app.intent.ChatIntents
import com.cysara.xiuliao.ProfileActivity
import com.cysara.xiuliao.R
import kotlinx.coroutines.launch

/**
 * Items are dispatched by title text, so these strings must match the titles added in
 * ProfileClickHandler mode 0.
 */
class ProfileMenuHandler(val activity: ProfileActivity) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.title.toString()) {
            "编辑联系人" -> {
                val edit = EditText(activity)
                edit.setText(activity.profileName.text)
                edit.selectAll()
                // The positive button passes the EditText to DialogClickDispatcher (mode 4). Cancel
                // only closes the dialog.
                AlertDialog.Builder(activity).setTitle("编辑联系人").setView(edit).setPositiveButton("保存", DialogClickDispatcher(4, edit, activity)).setNegativeButton("取消", null).show()
                return true
            }
            "添加到主屏幕" -> {
                // When pinning is unsupported, a toast is shown and no shortcut is built.
                if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) Toast.makeText(activity, "当前桌面不支持添加快捷方式", Toast.LENGTH_SHORT).show()
                else {
                    val name: String = activity.profileName.text.toString()
                    // The id comes from roomId's hash, so pinning the same room again reuses the
                    // same id.
                    val shortcutId: String = "chat_" + Integer.toString(activity.roomId.hashCode())
                    // The short label is cut to 20 UTF-16 chars, while the long label keeps the
                    // full name. An empty name makes build() throw.
                    val info = ShortcutInfoCompat.Builder(activity, shortcutId)
                        .setShortLabel(name.take(20))
                        .setLongLabel("与 $name 聊天")
                        .setIcon(IconCompat.createWithResource(activity, R.mipmap.ic_shortcut_chat))
                        .setIntent(ChatIntents.chatIntent(activity, activity.roomId, name, 0, null).setAction(Intent.ACTION_VIEW))
                        .build()
                    // API 26 and later pin through ShortcutManager; older versions fall back to
                    // the launcher install broadcast.
                    ShortcutManagerCompat.requestPinShortcut(activity, info, null)
                    // This toast follows both paths. It confirms only that the request was sent,
                    // not that the launcher added the shortcut.
                    Toast.makeText(activity, "已请求添加到主屏幕", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            "保存到相册" -> {
                // The coroutine runs in lifecycleScope, so it is cancelled when the activity is
                // destroyed.
                activity.lifecycleScope.launch { activity.saveAvatarCoroutine() }
                return true
            }
        }
        // Unknown titles are also reported as handled.
        return true
    }
}
