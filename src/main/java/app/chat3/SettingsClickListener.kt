/*
 * Handles clicks on the settings rows of MeFragment, with the row chosen by the action code given
 * at construction. Code 0 writes a plain-text report into the cache and shares it through a
 * FileProvider URI. Codes 1 to 6 open other screens, and code 2 goes through the fragment's result
 * launcher. Any other code measures the cache off the main thread and asks for confirmation before
 * clearing it.
 */
package app.chat3

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.chat2.DialogClickListener
import com.cysara.xiuliao.AccountCenterActivity
import com.cysara.xiuliao.MeSettingsActivity
import com.cysara.xiuliao.MyQrActivity
import com.cysara.xiuliao.R
import com.cysara.xiuliao.WalletActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class SettingsClickListener(
    private val fragment: MeFragment,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // Writes a short device/account report and offers it through the share sheet
                val ctx = fragment.requireContext()
                val logDir = File(ctx.cacheDir, "logs")
                // The logs folder may not exist yet, and writeText does not create parent
                // directories. Each click overwrites the previous report.
                logDir.mkdirs()
                val logFile = File(logDir, "client-log.txt")
                val profile = fragment.usernameText.text?.toString().orEmpty()
                val account = fragment.accountText.text?.toString().orEmpty()
                logFile.writeText(
                    buildString {
                        append("app=${fragment.getString(R.string.app_name)} 1.4-invite\n")
                        append("android=${android.os.Build.VERSION.RELEASE}\n")
                        append("model=${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}\n")
                        append("profile=$profile\n")
                        append("account=$account\n")
                    }
                )
                // The authority must match a provider declared as the package name plus
                // .fileprovider that exposes this cache path, otherwise getUriForFile throws.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", logFile)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "上传日志")
                    // Without this read grant, the app that receives the share cannot open the
                    // content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                fragment.startActivity(Intent.createChooser(intent, "上传日志"))
            }

            1 -> {
                fragment.startActivity(Intent(fragment.requireContext(), MyQrActivity::class.java))
            }

            2 -> {
                // Launched through the fragment's launcher rather than startActivity, so the
                // result comes back to the callback that launcher was registered with.
                fragment.accountCenterLauncher.launch(Intent(fragment.requireContext(), AccountCenterActivity::class.java))
            }

            3 -> {
                fragment.startActivity(Intent(fragment.requireContext(), WalletActivity::class.java))
            }

            4 -> fragment.startActivity(MeSettingsActivity.createIntent(fragment.requireContext(), "privacy"))
            5 -> fragment.startActivity(MeSettingsActivity.createIntent(fragment.requireContext(), "notify"))
            6 -> fragment.startActivity(MeSettingsActivity.createIntent(fragment.requireContext(), "language"))
            else -> {
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    val cacheSize = withContext(Dispatchers.IO) {
                        MeFragment.directorySize(fragment.requireContext().cacheDir)
                    }
                    // The size is computed on the IO dispatcher, so the fragment may have been
                    // detached by the time it returns, and requireContext would then throw.
                    if (!fragment.isAdded) return@launch
                    val builder = AlertDialog.Builder(fragment.requireContext()).setTitle("清除缓存")
                    // Human-readable size: bytes, then KB, then MB
                    val sizeText = if (cacheSize < 1024L) {
                        "${cacheSize}B"
                    } else {
                        val kb = cacheSize / 1024.0
                        // Examples: 2048 bytes gives 2.0KB. For 1536000 bytes, 1500.0 KB is not
                        // below 1024, so it shows 1500/1024, about 1.5MB.
                        if (kb < 1024.0) "%.1fKB".format(kb) else "%.1fMB".format(kb / 1024.0)
                    }
                    builder.setMessage("当前缓存约 $sizeText，清除后不影响聊天记录。")
                    builder.setNegativeButton("取消", null)
                    // Confirming hands off to DialogClickListener with code 6 and the fragment,
                    // while the negative button only dismisses the dialog.
                    builder.setPositiveButton("清除", DialogClickListener(6, fragment))
                    builder.show()
                }
            }
        }
    }
}
