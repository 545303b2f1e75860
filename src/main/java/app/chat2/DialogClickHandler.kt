/*
 * Serves as one DialogInterface click listener for two unrelated dialogs. The constructor that is
 * called fixes the mode and packs its typed arguments into the untyped fields. onClick casts those
 * fields back according to the mode. In mode 0 it ignores which button was pressed and starts a
 * withdrawal, and in mode 1 it dispatches on the tapped item's position.
 */
package app.chat2

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import app.chat.model.ChatMessage
import app.chat.model.PayoutAccount
import app.chat3.RichMessageViewHolder
import com.cysara.xiuliao.WithdrawActivity
import kotlinx.coroutines.launch

/**
 * Dialog click handler shared by the withdraw confirmation (mode 0)
 * and the message action list (mode 1).
 */
class DialogClickHandler : DialogInterface.OnClickListener {

    /**
     * Set only by the constructors, so target and data always hold the types that onClick casts
     * them to for this mode.
     */
    val mode: Int
    val target: Any
    val text: String
    val data: Any

    constructor(activity: WithdrawActivity, amount: String, account: PayoutAccount) {
        mode = 0; target = activity; this.text = amount; data = account
    }

    constructor(holder: RichMessageViewHolder, message: ChatMessage, imageUrl: String) {
        mode = 1; target = holder; this.text = imageUrl; data = message
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                val id = (data as PayoutAccount).id
                val activity = target as WithdrawActivity
                // Runs in the activity's lifecycleScope, so the submission is cancelled if the
                // activity is destroyed before it finishes.
                activity.lifecycleScope.launch { WithdrawSubmitter(activity, text, id).submit() }
            }
            else -> {
                val message = data as ChatMessage
                val holder = target as RichMessageViewHolder
                // Item positions of the message action list
                when (which) {
                    0 -> holder.onReply(message)
                    // In mode 1, text holds the image URL; any position above 3 does nothing.
                    1 -> AlbumSaver.save(holder.itemView.context, text)
                    2 -> holder.onForward(message)
                    3 -> holder.onDelete(message)
                }
            }
        }
    }
}
