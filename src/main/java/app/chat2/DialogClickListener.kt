/*
 * Routes a dialog button or list choice to one of several screens, picking the behaviour by an
 * integer kind fixed at construction and casting the stored target to that screen's type. Kind and
 * target must match, since a mismatched pair fails with a ClassCastException on click. The logout
 * kinds end the session and restart at the login screen on a cleared task. The others update
 * selection state or start coroutine work tied to the target's lifecycle.
 */
package app.chat2

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.chat3.clearCache
import app.chat3.MeFragment
import app.remote.ChatRepository
import com.cysara.xiuliao.AccountCenterActivity
import com.cysara.xiuliao.AddPayoutAccountActivity
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.LoginActivity
import com.cysara.xiuliao.MainActivity
import com.cysara.xiuliao.MeSettingsActivity
import com.cysara.xiuliao.R
import com.cysara.xiuliao.RedPacketActivity
import kotlinx.coroutines.launch

internal class DialogClickListener(
    private val kind: Int,
    private val target: Any
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        // Any kind outside 0 to 5, negatives included, falls to the last branch and expects a
        // MeFragment.
        when (kind) {
            0 -> (target as AccountCenterActivity).run {
                repository.logout()
                // NEW_TASK with CLEAR_TASK removes every activity in the current task, so Back
                // cannot return to the signed-out screens.
                startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            1 -> (target as AddPayoutAccountActivity).run {
                // which is the tapped item's index in the list dialog and is used directly as an
                // index into bankNames, so the dialog's items must be in the same order.
                bankName = bankNames[which]
                findViewById<TextView>(R.id.bankSelectText).apply {
                    text = bankName
                    setTextColor(getColor(R.color.text_primary))
                }
                // Both extra fields are only shown for the "other" choice
                val otherBank = bankName == "\u5176\u4ed6"
                findViewById<View>(R.id.customBankRow).isVisible = otherBank
                findViewById<View>(R.id.inputCustomBank).isVisible = otherBank
            }
            2 -> (target as ChatActivity).run {
                // clearHistoryGeneration is bumped before launching, and the new value is handed to
                // ClearHistoryAction.
                val generation = ++clearHistoryGeneration
                lifecycleScope.launch { clearMyHistory(generation) }
            }
            3 -> (target as MainActivity).run {
                repository.logout()
                startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            4 -> (target as MeSettingsActivity).run {
                ChatRepository(this).logout()
                startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            5 -> (target as RedPacketActivity).run {
                // Index 1 selects exclusive mode; any other index clears the chosen member and
                // option before the UI is redrawn.
                exclusive = which == 1
                if (!exclusive) {
                    selectedUserId = 0L
                    selectedOption = ""
                }
                refreshPacketUi()
            }
            else -> (target as MeFragment).run {
                viewLifecycleOwner.lifecycleScope.launch { clearCache() }
            }
        }
    }
}
