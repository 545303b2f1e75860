/*
 * Views and a ChatRepository are set in onViewCreated, so the lateinit fields must not be read
 * before then. refresh runs once when the view is created, and the account center launcher's
 * callback reloads the header on return. The realtime listener is registered only between onStart
 * and onStop, so events are handled only while the fragment is started.
 */
package app.chat3

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.chat2.DialogClickListener
import app.chat2.RealtimeEventHandler
import app.realtime.MessageEventDispatcher
import app.remote.ChatRepository
import app.ui.insets.ModeCallback
import com.cysara.xiuliao.R
import java.io.File
import kotlinx.coroutines.launch

/**
 * The Me tab: profile header (name, account, avatar), the settings entries and logout.
 */
class MeFragment : Fragment() {
    /**
     * A new repository is created each time the view is created.
     */
    lateinit var repository: ChatRepository
    lateinit var usernameText: TextView
    lateinit var accountText: TextView
    lateinit var avatarView: ImageView

    // The account center may change the name or avatar, so its return reloads the header.
    val accountCenterLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ModeCallback<ActivityResult>(12, this))
    /**
     * RealtimeEventHandler kind 9 is bound to this fragment and added to and removed from
     * MessageEventDispatcher in onStart and onStop.
     */
    private val friendListener = RealtimeEventHandler(9, this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        repository = ChatRepository(requireContext())
        usernameText = view.findViewById(R.id.usernameText)
        accountText = view.findViewById(R.id.matrixIdText)
        avatarView = view.findViewById(R.id.avatarText)
        // Entry actions: 0 log report, 1 my QR code, 2 account center, 3 wallet, 4 privacy,
        // 5 notifications, 6 language, 7 clear cache.
        listOf(
            R.id.meUploadLog, R.id.meMyQr, R.id.meAccountCenter, R.id.meWallet,
            R.id.mePrivacy, R.id.meNotify, R.id.meLanguage, R.id.meClearCache,
        ).forEachIndexed { action, id ->
            view.findViewById<View>(id).setOnClickListener(SettingsClickListener(this, action))
        }
        // The positive button hands off to DialogClickListener kind 3 with the host activity. The
        // null negative listener just dismisses the dialog.
        view.findViewById<View>(R.id.meLogout).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setMessage("确定退出登录？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", DialogClickListener(3, requireActivity()))
                .show()
        }
        refresh()
    }

    override fun onStart() {
        super.onStart()
        MessageEventDispatcher.addListener(friendListener)
    }

    override fun onStop() {
        MessageEventDispatcher.removeListener(friendListener)
        super.onStop()
    }

    /** Reloads the profile header. */
    fun refresh() {
        // Launching in the view lifecycle scope cancels the load when the view is destroyed.
        // Calling refresh while there is no view throws, because viewLifecycleOwner is unavailable
        // then.
        viewLifecycleOwner.lifecycleScope.launch { loadProfile() }
    }

    /**
     * Directories add nothing themselves; for example, files of 100 and 250 bytes in nested
     * folders give 350.
     */
    companion object {
        /** Total size in bytes of the files under dir. */
        fun directorySize(dir: File): Long = dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    }
}
