/*
 * Routes every button click in the chat screen to one action, chosen by the integer actionId fixed
 * when the listener is built, so one class can serve many views. Each branch reads or changes
 * state held on the shared ChatActivity, such as recording flags, the reply target, the unread
 * counter, the pending event id and the pinned-message cursor, and then calls back into the
 * activity. Branches that launch pickers, permission requests or other activities only hand off to
 * launchers and intents owned by the activity; results come back elsewhere.
 */
package app.chat2

import android.content.Intent
import android.os.Build
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import android.text.Annotation
import android.view.View
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import app.chat.model.ChatMessage
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.GroupMembersActivity
import com.cysara.xiuliao.R
import com.cysara.xiuliao.RedPacketActivity
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * actionId is never checked against a list, so any value not matched below opens the group member
 * screen.
 */
class ChatActionListener(
    val activity: ChatActivity,
    val actionId: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                // Both checks must pass, so a click while nothing is recording does nothing; send
                // = false discards the recording.
                if (activity.isVoiceRecordingActive && activity.mediaRecorder != null) {
                    activity.stopVoiceRecording(send = false)
                }
            }
            1 -> activity.toggleEmojiPanel()
            2 -> {
                // The image chosen is the first in selection order whose adapter item exists and
                // is not a video; if only videos are selected, a toast is shown instead.
                val attachmentAdapter = activity.mediaAttachmentAdapter
                // 选中的第一张图片（跳过视频）
                val media = attachmentAdapter.selectedUris.asSequence()
                    .mapNotNull { attachmentAdapter.itemFor(it) }
                    .firstOrNull { !it.isVideo }
                if (media != null) {
                    activity.openImageEditor(media.uri)
                } else {
                    Toast.makeText(activity, "请先选择一张图片", Toast.LENGTH_SHORT).show()
                }
            }
            3 -> activity.hideAttachmentSheet()
            4 -> {
                // The system limit is read only where the photo picker API provides it: API 33 or
                // newer, or API 30 or newer with extension level 2 or more. Elsewhere the request
                // is left unbounded.
                val maxItems =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2)) {
                        MediaStore.getPickImagesMaxLimit()
                    } else {
                        Int.MAX_VALUE
                    }
                val askingOptions = PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    .setMaxItems(maxItems)
                    .setDefaultTab(ActivityResultContracts.PickVisualMedia.DefaultTab.PhotosTab)
                    .build()
                activity.pickMediaLauncher.launch(askingOptions)
            }
            5 -> activity.clearReply()
            6 -> activity.finish()
            7 -> {
                // Three cases, checked in order. While browsing history, messages are reloaded and
                // the pending jump target is dropped. With unread messages, the list goes to the
                // bottom and the counter is reset. Otherwise, a pending event is jumped to once
                // and then cleared, or the list goes to the bottom.
                if (activity.isBrowsingHistory) {
                    activity.lastRecipientScroll = false
                    activity.pendingEventId = null
                    activity.reloadMessages(false, false)
                } else if (activity.newMessageCount > 0) {
                    activity.lastRecipientScroll = false
                    activity.scrollToBottom()
                    activity.newMessageCount = 0
                    activity.pendingEventId = null
                    activity.updateLatestButton()
                    // A full refresh follows the reset counter, since the adapter may render rows
                    // differently while newMessageCount is nonzero.
                    activity.adapter.notifyDataSetChanged()
                } else {
                    val targetId = activity.pendingEventId
                    if (targetId != null) {
                        activity.pendingEventId = null
                        activity.updateLatestButton()
                        activity.scrollToEvent(targetId)
                    } else {
                        activity.scrollToBottom()
                    }
                    activity.newMessageCount = 0
                    activity.updateLatestButton()
                }
            }
            // Sending is blocked only when all three hold: a group, muted, and not privileged.
            8 -> if (!activity.isGroup || !activity.isMuted || activity.privileged) {
                val text = activity.messageInput.text?.toString()?.trim().orEmpty()
                // Mentions are read from the input's Annotation spans before setText("") below
                // clears them. Only spans keyed "mention" count, and their values are kept in span
                // order.
                val mentions = activity.messageInput.text.getSpans(
                    0,
                    activity.messageInput.text.length,
                    Annotation::class.java
                ).filter { it.key == "mention" }.map { it.value }
                if (text.isNotBlank()) {
                    activity.messageInput.setText("")
                    // The reply target is saved before clearReply() resets it, so the message and
                    // the send coroutine both still see it.
                    val reply = activity.replyTarget
                    activity.clearReply()
                    // 显示一条本地的发送中消息
                    val localId = "local-${UUID.randomUUID()}"
                    // The placeholder is shown at once with localState "sending" and an id
                    // prefixed "local-". If no Matrix user id is stored, sender is the empty
                    // string.
                    val localMessage = ChatMessage(
                        eventId = localId,
                        roomId = activity.roomId,
                        sender = activity.repository.sessionStore.getMatrixUserId() ?: "",
                        body = text,
                        msgtype = "m.text",
                        replyToEventId = reply?.eventId,
                        replyToBody = reply?.body,
                        replyToSender = reply?.sender,
                        timestamp = System.currentTimeMillis(),
                        localState = "sending"
                    )
                    activity.adapter.appendMessage(localMessage)
                    activity.scrollToBottom()
                    // The send runs on the activity's lifecycle scope with a copied list of
                    // mentions and the same localId as the placeholder.
                    activity.lifecycleScope.launch {
                        SendTextCoroutine(activity, text, localId, ArrayList(mentions), reply)()
                    }
                }
            }
            9 -> activity.toggleVideoMode()
            10 -> {
                // Works as a toggle: a visible sheet is hidden. Otherwise the sheet opens if media
                // permission is already granted, or permissions are requested. From API 33 that
                // means the separate image and video permissions plus camera; before that, storage
                // plus camera.
                if (activity.attachmentSheet.visibility == View.VISIBLE) {
                    activity.hideAttachmentSheet()
                } else if (activity.hasMediaPermission()) {
                    activity.showAttachmentSheet()
                } else {
                    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        arrayOf(
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.READ_MEDIA_VIDEO",
                            "android.permission.CAMERA"
                        )
                    } else {
                        arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA")
                    }
                    activity.permissionLauncher.launch(permissions)
                }
            }
            11 -> {
                // The clicked view anchors the popup, so these branches require a non-null v.
                val popup = PopupMenu(activity, v!!, 0)
                popup.menu.add(0, 0, 0, "清空历史消息")
                popup.setOnMenuItemClickListener {
                    activity.confirmClearHistory()
                    true
                }
                popup.show()
            }
            12 -> {
                val popup = PopupMenu(activity, v!!, 0)
                popup.menu.add(0, 0, 0, "语音通话")
                    .setIcon(android.R.drawable.sym_action_call)
                popup.menu.add(0, 0, 0, "视频通话")
                    .setIcon(R.drawable.ic_dialpad_gray_24dp)
                popup.setForceShowIcon(true)
                // Both call items use item id 0, and the choice is handled entirely by
                // onCallMenuItemClick.
                popup.setOnMenuItemClickListener { item -> activity.onCallMenuItemClick(item) }
                popup.show()
            }
            13 -> {
                val isGroup = activity.isGroup
                // In groups only privileged users may send; in direct chats anyone may. The flag
                // is set before the activity starts, and "direct" is the opposite of isGroup.
                if (isGroup && !activity.privileged) {
                    Toast.makeText(activity, "只有特权用户可以发群红包", Toast.LENGTH_SHORT).show()
                } else {
                    activity.redPacketLaunched = true
                    val intent = Intent(activity, RedPacketActivity::class.java)
                        .putExtra("room_id", activity.roomId)
                        .putExtra("direct", !isGroup)
                    activity.startActivity(intent)
                }
            }
            14 -> if (activity.pinnedMessages.isNotEmpty()) {
                // Cycles through the pinned messages, wrapping around. With 3 pins and pinnedIndex
                // 2, the next index is (2 + 1) % 3 = 0.
                activity.pinnedIndex = (activity.pinnedIndex + 1) % activity.pinnedMessages.size
                val target = activity.pinnedMessages[activity.pinnedIndex]
                activity.updatePinnedBar()
                val index = activity.adapter.indexOfEvent(target.eventId)
                // If the pinned event is not loaded in the adapter, only the pinned bar is
                // updated. Otherwise the highlight is posted 280 ms after the smooth scroll
                // starts.
                if (index >= 0) {
                    activity.messageRecyclerView.smoothScrollToPosition(index)
                    activity.messageRecyclerView.postDelayed({
                        activity.adapter.highlightMessage(index)
                    }, 280)
                }
            }
            15 -> {
                if (activity.isVoiceRecordingActive && activity.mediaRecorder != null) {
                    // Same guard as the cancel branch, but the recording is sent.
                    activity.stopVoiceRecording(send = true)
                }
            }
            // The launcher is given the MIME type "image/gif" as its input.
            16 -> activity.gifPickerLauncher.launch("image/gif")
            else -> {
                val intent = Intent(activity, GroupMembersActivity::class.java)
                    .putExtra("room_id", activity.roomId)
                activity.startActivity(intent)
            }
        }
    }
}
