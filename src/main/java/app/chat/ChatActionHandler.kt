/*
 * Routes UI callbacks from the chat screen to actions on a ChatActivity, choosing the action by
 * the integer kind given at construction and passing the one callback argument through. Every
 * handled kind casts the receiver to ChatActivity and casts the argument to a ChatMessage, a
 * String or a PreviewView. From there each branch reads or updates activity state: the message
 * adapter, room settings, the message input, the attachment sheet or the redPacketLaunched flag.
 * Some branches start a coroutine, open another screen or show a dialog.
 */
package app.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Annotation
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.chat3.MessageAdapter
import app.chat.model.ChatMessage
import app.chat.model.UserSummary
import app.chat.model.isMaskedIdentity
import app.chat2.MediaSendTask
import app.chat2.MessageMenuListener
import app.chat2.mediaJob
import app.chat2.textJob
import app.intent.ChatIntents
import app.net.ApiServiceFactory
import app.runner.DispatchRunnable
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.ForwardPickerActivity
import com.cysara.xiuliao.R
import com.cysara.xiuliao.RedPacketActivity
import kotlinx.coroutines.launch

/**
 * Dispatches a function reference call, selected by [kind], to its [receiver].
 */
class ChatActionHandler(
    private val kind: Int,
    private val receiver: Any,
) : (Any) -> Any? {
    /**
     * The receiver and arg types must match the kind, or the casts throw ClassCastException. Other
     * kinds do nothing.
     */
    override fun invoke(arg: Any): Any? = when (kind) {
        // Kinds 2 and 3 return whatever the activity method returns, while every other branch
        // returns Unit.
        2 -> (receiver as ChatActivity).setReplyPreview(arg as ChatMessage)
        3 -> (receiver as ChatActivity).scrollToEvent(arg as String)
        4 -> {
            val msg = arg as ChatMessage
            val activity = receiver as ChatActivity
            // An album retry keeps only image URLs that parse to content or file URIs. For
            // example, three images where one has an https URL leave two local URIs, so the retry
            // goes ahead.
            if (msg.msgtype == "m.album") {
                val uris = (msg.images ?: emptyList())
                    .mapNotNull { it.mediaUrl?.let(Uri::parse) }
                    .filter { it.scheme in listOf("content", "file") }
                // A null images list becomes empty, and fewer than two local URIs shows a toast
                // without marking the message as sending.
                if (uris.size < 2) {
                    Toast.makeText(activity, "本地相册文件已不可用，无法重试", Toast.LENGTH_SHORT).show()
                } else {
                    // The message is marked as sending synchronously, before the coroutine is even
                    // launched.
                    activity.adapter.markSending(msg.eventId)
                    // The reply target is a copy of the failed message that stands in for the
                    // replied-to one: its event id, sender and body come from the reply fields,
                    // and the sender falls back to the message's own. This album variant also
                    // forces m.text and clears mediaUrl.
                    val replyTarget = msg.replyToEventId?.let { replyId ->
                        msg.copy(
                            eventId = replyId,
                            sender = msg.replyToSender ?: msg.sender,
                            body = msg.replyToBody,
                            msgtype = "m.text",
                            mediaUrl = null,
                            images = null,
                        )
                    }
                    // Because the work is launched in the activity's lifecycleScope, it is
                    // cancelled when that lifecycle is destroyed.
                    activity.lifecycleScope.launch {
                        // A fresh ArrayList of the filtered URIs is passed to the task.
                        MediaSendTask(ArrayList(uris), activity, msg, replyTarget).run()
                    }
                }
                // Both the album and the non-album branch end in Unit.
                Unit
            } else {
                val mediaUrl = msg.mediaUrl
                // A single-file retry needs a type other than m.text and a non-blank mediaUrl. An
                // m.image with a content URL takes the media path, while an m.image with a blank
                // URL falls through to the text path.
                val isSingleFileRetry = msg.msgtype != "m.text" &&
                    !mediaUrl.isNullOrBlank()
                if (!isSingleFileRetry) {
                    activity.adapter.markSending(msg.eventId)
                    // Unlike the album variant, this reply target keeps the failed message's
                    // msgtype and mediaUrl.
                    val replyTarget = msg.replyToEventId?.let { replyId ->
                        msg.copy(
                            eventId = replyId,
                            sender = msg.replyToSender ?: msg.sender,
                            body = msg.replyToBody,
                            images = null,
                        )
                    }
                    activity.lifecycleScope.launch {
                        activity.textJob(msg, replyTarget)
                    }
                } else {
                    val mediaUri = mediaUrl?.let(Uri::parse)
                    if (mediaUri != null) {
                        // Only content, file and android.resource URIs can be retried. A remote
                        // URL shows a toast and leaves the message state unchanged.
                        if (mediaUri.scheme !in listOf("content", "file", "android.resource")) {
                            Toast.makeText(activity, "本地文件已不可用，无法重试", Toast.LENGTH_SHORT).show()
                        } else {
                            activity.adapter.markSending(msg.eventId)
                            val replyTarget = msg.replyToEventId?.let { replyId ->
                                msg.copy(
                                    eventId = replyId,
                                    sender = msg.replyToSender ?: msg.sender,
                                    body = msg.replyToBody,
                                    images = null,
                                )
                            }
                            activity.lifecycleScope.launch {
                                activity.mediaJob(mediaUri, msg, replyTarget)
                            }
                        }
                    }
                }
                Unit
            }
        }
        5 -> { // copy message text
            val m = arg as ChatMessage
            val act = receiver as ChatActivity
            val clipboard = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // A null body counts as empty, so the blank checks below substitute a bracketed
            // placeholder label.
            val text = m.body ?: ""
            // For example, an m.image with a blank body copies its placeholder, and an m.album
            // whose body equals the literal 相册 also gets the album placeholder. An m.red_packet
            // ignores its body entirely, and a contact uses the display name, then the username,
            // then a default label.
            val copyText = when (m.msgtype) {
                "m.text", "m.notice" -> text
                "m.image", "m.gif" -> if (text.isBlank()) "[图片]" else text
                "m.album" -> text.takeIf { it.isNotBlank() && it != "相册" } ?: "[相册]"
                "m.video" -> if (text.isBlank()) "[视频]" else text
                "m.audio" -> if (text.isBlank()) "[语音]" else text
                "m.file" -> if (text.isBlank()) "[文件]" else text
                "m.contact" -> "[名片] ${m.contactDisplayName ?: m.contactUsername ?: "联系人"}"
                "m.red_packet" -> "[红包]"
                else -> if (text.isBlank()) "[消息]" else text
            }
            // Copies the text as a plain-text clip labelled message, replacing the current primary
            // clip.
            clipboard.setPrimaryClip(ClipData.newPlainText("message", copyText))
            Toast.makeText(act, "已复制", Toast.LENGTH_SHORT).show()
            Unit
        }
        6 -> { // forward message
            val m = arg as ChatMessage
            val act = receiver as ChatActivity
            // The forward picker receives the current room id and the whole message serialised to
            // JSON with the shared Gson instance.
            val fromRoom = act.roomId
            act.startActivity(
                Intent(act, ForwardPickerActivity::class.java)
                    .putExtra("current_room_id", fromRoom)
                    .putExtra("message_json", ApiServiceFactory.gson.toJson(m)),
            )
            Unit
        }
        7 -> { // delete message
            val m = arg as ChatMessage
            val act = receiver as ChatActivity
            // The dialog text depends on canDeleteForEveryone. The positive button uses mode 0,
            // and the optional neutral button uses mode 1.
            val builder = AlertDialog.Builder(act)
                .setTitle("删除消息")
                .setMessage(
                    if (act.canDeleteForEveryone)
                        "可仅从此移动端删除，或双向删除所有人的消息。"
                    else
                        "仅从此移动端删除，其他设备仍会保留该消息。"
                )
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("删除", MessageMenuListener(act, m, mode = 0))
            // The mode 1 button is added only when the activity allows it and the event id does
            // not start with local-.
            if (act.canDeleteForEveryone && !m.eventId.startsWith("local-")) {
                builder.setNeutralButton(
                    "双向删除",
                    MessageMenuListener(act, m, mode = 1)
                )
            }
            builder.show()
            Unit
        }
        8 -> { // open contact card
            val m = arg as ChatMessage
            val act = receiver as ChatActivity
            // If there is no contact username, the branch returns without opening anything.
            val contactUsername = m.contactUsername ?: return Unit
            act.startActivity(
                ChatIntents.userDetailIntent(
                    act,
                    UserSummary(
                        id = m.contactUserId?.toLongOrNull() ?: 0L,
                        username = contactUsername,
                        matrixUserId = "",
                        displayName = m.contactDisplayName,
                        avatarUrl = m.contactAvatarUrl,
                        privileged = m.contactPrivileged,
                    ),
                    null,
                ),
            )
            Unit
        }
        9 -> { // open red packet
            val m = arg as ChatMessage
            val act = receiver as ChatActivity
            // A null or blank packet id is a no-op, and redPacketLaunched stays unchanged.
            val packetId = m.redPacketId?.takeIf { it.isNotBlank() } ?: return Unit
            // The flag is set immediately before the red packet screen is started.
            act.redPacketLaunched = true
            act.startActivity(Intent(act, RedPacketActivity::class.java).putExtra("packet_id", packetId))
            Unit
        }
        10 -> { // show sender profile for a message
            val m = arg as ChatMessage
            val act = receiver as ChatActivity
            // The sender, senderUserId and senderName form the alias set, with nulls dropped and
            // duplicates collapsed.
            val aliases = setOfNotNull(m.sender, m.senderUserId, m.senderName)
            // If roomSettings is null or no member matches any alias, member is null.
            val member = act.roomSettings?.members?.firstOrNull { it.matchesIdentity(aliases) }
            val senderId = m.sender.trim()
            // The name hint tries the trimmed senderName, then the part of the sender between @
            // and the first colon (for example, @user1:host gives user1), skipping masked values,
            // and finally falls back to an empty string.
            act.showMemberProfile(
                member = member,
                displayNameHint = m.senderName?.trim()?.takeUnless { it.isMaskedIdentity() }
                    ?: senderId.substringAfter("@").substringBefore(':').takeUnless { it.isMaskedIdentity() }
                    ?: "",
                avatarUrlHint = m.senderAvatarUrl,
                senderId = senderId,
            )
            Unit
        }
        11 -> { // show profile for a sender id
            val senderId = arg as String
            val act = receiver as ChatActivity
            val member = act.roomSettings?.members?.firstOrNull { it.matchesIdentity(setOf(senderId)) }
            // A masked id with no matching member shows nothing, and a masked id never becomes the
            // name hint.
            if (member != null || !senderId.isMaskedIdentity()) {
                act.showMemberProfile(
                    member = member,
                    displayNameHint = if (senderId.isMaskedIdentity()) "" else senderId,
                    avatarUrlHint = null,
                    senderId = senderId,
                )
            }
            Unit
        }
        12 -> { // insert a mention of the sender into the input
            val m = arg as ChatMessage
            val act = receiver as ChatActivity
            // When mentions are disabled or the message is an m.notice, the branch returns without
            // touching the input.
            if (!act.mentionsEnabled || m.msgtype == "m.notice") return Unit
            val aliases = setOfNotNull(m.sender, m.senderUserId, m.senderName)
            val member = act.roomSettings?.members?.firstOrNull { it.matchesIdentity(aliases) }
            val senderId = m.sender.trim()
            // The name is the member's nickname unless it equals 成员, then the trimmed senderName,
            // then the sender's part between @ and the colon. If every option is null or masked,
            // nothing is inserted.
            val displayName = member?.visibleNickname()?.takeIf { it != "成员" }
                ?: m.senderName?.trim()?.takeUnless { it.isMaskedIdentity() }
                ?: senderId.substringAfter("@").substringBefore(':').takeUnless { it.isMaskedIdentity() }
                ?: return Unit
            // The value stored in the mention annotation is the member's mentionToken, then
            // senderUserId, then the raw sender.
            val atValue = member?.mentionToken?.takeIf { it.isNotBlank() }
                ?: m.senderUserId?.takeIf { it.isNotBlank() }
                ?: m.sender
            val input = act.messageInput
            val editable = input.text ?: return Unit
            // The clamp turns a selectionStart of -1 (no selection) into 0 and keeps the insert
            // position within the text.
            val pos = input.selectionStart.coerceIn(0, editable.length)
            val insert = "@$displayName "
            editable.insert(pos, insert)
            // The span ends before the trailing space. For example, with pos 5 and the name bob,
            // the insert is "@bob " of length 5, so mentionEnd is 9.
            val mentionEnd = pos + insert.trim().length
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the annotation and
            // the colour span.
            editable.setSpan(
                Annotation("mention", atValue),
                pos,
                mentionEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            editable.setSpan(
                ForegroundColorSpan(act.getColor(R.color.primary)),
                pos,
                mentionEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            input.requestFocus()
            // The cursor lands after the trailing space (10 in the example above), so the user can
            // keep typing past the mention.
            input.setSelection(pos + insert.length)
            Unit
        }
        13 -> { // bind camera preview when the attachment sheet is shown
            val previewView = arg as PreviewView
            val activity = receiver as ChatActivity
            val attach = activity.attachmentSheet
            // Camera binding only starts when the attachment sheet is visible and CAMERA
            // permission is granted. Otherwise this kind does nothing.
            if (attach.visibility == View.VISIBLE && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                val providerFuture = ProcessCameraProvider.getInstance(activity)
                // When the provider future completes, its listener runs DispatchRunnable on the
                // main thread with the activity, the future and the preview view.
                providerFuture.addListener(
                    DispatchRunnable(
                        activity,
                        providerFuture,
                        previewView,
                        24
                    ), ContextCompat.getMainExecutor(activity)
                )
            }
            Unit
        }
        else -> Unit
    }
}
