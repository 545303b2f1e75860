/*
 * Provides single-argument callbacks for ChatActivity, selected by kind: open the image editor for
 * a picked device media item, update the attachment bar for a selection count, or resolve a sender
 * name in group chats. Each branch casts the argument to the type it expects, so a wrong type for
 * a kind throws ClassCastException. The first two return Unit and the last returns a name or null.
 */
package app.chat2

import androidx.core.view.isVisible
import app.chat.model.ChatMessage
import app.chat.model.isMaskedIdentity
import app.chat3.DeviceMedia
import com.cysara.xiuliao.ChatActivity

/**
 * Any kind other than 0 or 1 takes the sender-name branch.
 */
class ChatUiFunction(private val activity: ChatActivity, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> {
                val selectedMedia = value as DeviceMedia
                activity.openImageEditor(selectedMedia.uri)
                Unit
            }
            1 -> {
                val selectedCount = value as Int
                val hasSelection = selectedCount > 0
                activity.attachmentComposerBar.isVisible = hasSelection
                activity.sendSelectedAttachmentButton.isVisible = hasSelection
                // With 0 selected, the bar, button and badge are hidden; with 1, only the badge
                // stays hidden; from 2 upward the badge shows the count.
                activity.attachmentSendBadge.isVisible = selectedCount > 1
                activity.attachmentSendBadge.text = selectedCount.toString()
                // The title and its colour switch between a selected-count text and the default
                // gallery title.
                activity.attachmentTitle.text = if (hasSelection) "已选择 $selectedCount 个媒体 ›" else "照片和视频"
                activity.attachmentTitle.setTextColor(
                    activity.getColor(
                        if (hasSelection) com.cysara.xiuliao.R.color.chat_accent else com.cysara.xiuliao.R.color.chat_text_primary
                    )
                )
                Unit
            }
            else -> {
                val message = value as ChatMessage
                // Outside group chats no name is resolved and null is returned.
                if (!activity.isGroup) null else {
                    // Resolve the sender's name: group remark, then member display name, then sender name, then the local part of the sender id
                    val identities = setOfNotNull(message.sender, message.senderUserId, message.senderName)
                    // Takes the first room member whose identity matches any of the message's
                    // sender, sender user id or sender name.
                    val member = activity.roomSettings?.members?.firstOrNull { it.matchesIdentity(identities) }
                    member?.groupRemark?.trim()?.toString()?.takeIf { it.isNotEmpty() }
                        ?: member?.displayName?.trim()?.toString()?.takeIf { it.isNotEmpty() && !it.isMaskedIdentity() }
                        ?: message.senderName?.trim()?.toString()?.takeIf { it.isNotEmpty() && !it.isMaskedIdentity() }
                        ?: message.sender.trim().toString().removePrefix("@").substringBefore(':')
                            .takeIf { it.isNotEmpty() && !it.isMaskedIdentity() }
                }
            }
        }
    }
}
