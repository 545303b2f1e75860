package app.listeners

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cysara.xiuliao.ForwardPickerActivity
import com.cysara.xiuliao.RedPacketActivity
import com.cysara.xiuliao.RegisterNicknameActivity
import app.chat.model.AlbumImage
import app.chat.model.ChatMessage
import app.chat2.DialogClickDispatcher
import app.chat2.ForwardPickerCloseClick
import app.chat2.NicknameSetupAction
import app.chat3.DeviceMedia
import app.chat3.MediaAttachmentAdapter
import app.chat3.MediaPickerHolder
import app.chat3.MessageAdapter
import app.chat3.RichMessageViewHolder
import app.preview.ImagePreviewIntents
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Each mode reads the four slots as different types; a slot of the wrong type throws
 * ClassCastException on click.
 */
class ClickHandler(
    val mode: Int,
    val first: Any,
    val second: Any,
    val third: Any,
    val fourth: Any,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val holder = first
        val res = second
        val settings = third
        val onMutateSettings = fourth
        when (mode) {
            1 -> {
                val activityRef = res as ForwardPickerActivity
                val dialogRef = settings as AlertDialog
                @Suppress("UNCHECKED_CAST")
                val imagesRef = holder as List<AlbumImage>
                val flagsRef = onMutateSettings as BooleanArray
                // flagsRef is indexed by image position, so it must be at least as long as
                // imagesRef.
                val safeMutates = imagesRef.filterIndexed { i, _ ->
                    flagsRef[i]
                }
                // With nothing ticked, the picker dialog stays open and only a hint is shown.
                if (safeMutates.isEmpty()) {
                    Toast.makeText(activityRef, "请至少选择一项", Toast.LENGTH_SHORT).show()
                } else {
                    dialogRef.dismiss()
                    val dialogBuilder = AlertDialog.Builder(activityRef).setTitle("发送方式")
                    dialogBuilder.setSingleChoiceItems(arrayOf<CharSequence>("作为一组发送", "逐张发送"), 0, null)
                    dialogBuilder.setNegativeButton("取消", ForwardPickerCloseClick(activityRef, 1))
                    dialogBuilder.setPositiveButton("确定", DialogClickDispatcher(2, activityRef, safeMutates))
                    dialogBuilder.show()
                }
            }
            2 -> {
                val composingState = holder as Ref.BooleanRef
                // Backspace is ignored while composing, and an empty buffer is left alone.
                if (!composingState.element) {
                    val buffer = res as StringBuilder
                    if (buffer.isNotEmpty()) {
                        buffer.deleteCharAt(buffer.lastIndex)
                        (third as TextView).text = ""
                        RedPacketActivity.updateDotMarkers(fourth as ArrayList<TextView>, buffer)
                    }
                }
            }
            3 -> {
                val inputView = holder as TextInputEditText
                // Null text becomes "", and trimming comes before both checks, so whitespace-only
                // input counts as empty.
                val raw = inputView.getText()?.toString()?.trim().orEmpty()
                val act = res as RegisterNicknameActivity
                when {
                    raw.isEmpty() -> Toast.makeText(act, "请输入昵称", Toast.LENGTH_SHORT).show()
                    // The length counts UTF-16 chars, so a character outside the BMP uses two of
                    // the 50.
                    raw.length > 50 -> Toast.makeText(act, "昵称最多 50 个字符", Toast.LENGTH_SHORT).show()
                    else -> {
                        val progressView = settings as android.widget.ProgressBar
                        // Progress is shown and the button disabled before the launch, so a second
                        // tap cannot start another request while this one runs.
                        progressView.visibility = View.VISIBLE
                        val btn = onMutateSettings as MaterialButton
                        btn.isEnabled = false
                        act.lifecycleScope.launch { NicknameSetupAction(act, raw, progressView, btn).execute() }
                    }
                }
            }
            4 -> {
                val messageRef = holder as ChatMessage
                val isVideo = messageRef.msgtype == "m.video"
                val holderRef = res as RichMessageViewHolder
                val mediaUrlRef = settings as String
                if (isVideo) {
                    holderRef.openMedia(mediaUrlRef, messageRef.body ?: "视频", messageRef.roundVideo, holderRef.durationView)
                } else {
                    val adapterRef = onMutateSettings as MessageAdapter
                    val urlsList = ArrayList<String>()
                    for (m in adapterRef.messages) {
                        when (m.msgtype) {
                            "m.image", "m.gif" -> m.mediaUrl?.takeIf { it.isNotBlank() }?.let { urlsList.add(MessageAdapter.resolveMediaUrl(it)) }
                            "m.album" -> {
                                for (i in m.images ?: emptyList()) {
                                    // Video items in an album are skipped, so the preview list
                                    // holds only images.
                                    if ((i.mimeType ?: "").contains("video/")) continue
                                    i.mediaUrl?.takeIf { it.isNotBlank() }?.let { urlsList.add(MessageAdapter.resolveMediaUrl(it)) }
                                }
                            }
                        }
                    }
                    // A URL repeated across messages appears once, and indexOf finds its first
                    // position.
                    val urls = urlsList.distinct()
                    // If the tapped URL is missing from the resolved list, -1 becomes 0. For
                    // example, with urls [a, b] and a tap on c, preview opens at a.
                    val initial = urls.indexOf(mediaUrlRef).coerceAtLeast(0)
                    // An empty list falls back to the tapped URL alone, so index 0 stays valid.
                    holderRef.itemView.context.startActivity(ImagePreviewIntents.createIntent(holderRef.itemView.context, urls.ifEmpty { listOf(mediaUrlRef) }, initial))
                }
            }
            else -> {
                val media = holder as DeviceMedia
                if (media.isVideo) {
                    (res as View.OnClickListener).onClick(v)
                } else {
                    val adapterRef = settings as app.chat3.MediaAttachmentAdapter
                    if (media.uri !in adapterRef.selectedUris) {
                        // The limit applies only to new selections. Tapping an already selected
                        // item skips this and still opens it.
                        if (adapterRef.selectedUris.size >= adapterRef.maxSelection) {
                            Toast.makeText((onMutateSettings as app.chat3.MediaPickerHolder).itemView.context, "最多只能选择 ${adapterRef.maxSelection} 个媒体", Toast.LENGTH_SHORT).show()
                            // Returning here also skips onMediaClick.
                            return
                        }
                        adapterRef.selectedUris.add(media.uri)
                        adapterRef.notifyDataSetChanged()
                        adapterRef.onSelectionCountChanged(adapterRef.selectedUris.size)
                    }
                    // An override URI, if present, replaces the item's own.
                    adapterRef.onMediaClick(media.copy(uri = adapterRef.uriOverrides[media.uri] ?: media.uri))
                }
            }
        }
    }
}
