/*
 * Handles a click in one of five ways, chosen by the integer mode, with the four constructor
 * arguments cast to whatever types that branch expects. Mode 1 filters the checked album images
 * and opens a second dialog for choosing how to send them. Mode 2 removes the last character from
 * a text buffer and refreshes its markers. Mode 3 checks a nickname and starts its setup in a
 * coroutine. Mode 4 plays a video or opens an image gallery, and any other mode updates a media
 * picker's selection.
 */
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
 * What first through fourth hold depends on mode; the casts run only on click, so arguments of the
 * wrong type fail with a ClassCastException at tap time, not when the listener is built.
 */
class ClickHandler(
    val mode: Int,
    val first: Any,
    val second: Any,
    val third: Any,
    val fourth: Any,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            1 -> {
                val activity = second as ForwardPickerActivity
                val dialog = third as AlertDialog
                @Suppress("UNCHECKED_CAST")
                val images = first as List<AlbumImage>
                val checked = fourth as BooleanArray
                // checked is indexed by image position, so it must be at least as long as
                // images.
                val selectedImages = images.filterIndexed { i, _ ->
                    checked[i]
                }
                // On an empty selection the picker dialog stays open, so the user can tick an item
                // and try again.
                if (selectedImages.isEmpty()) {
                    Toast.makeText(activity, "请至少选择一项", Toast.LENGTH_SHORT).show()
                } else {
                    dialog.dismiss()
                    val dialogBuilder = AlertDialog.Builder(activity).setTitle("发送方式")
                    // The choice list has no listener of its own and starts on index 0.
                    dialogBuilder.setSingleChoiceItems(arrayOf<CharSequence>("作为一组发送", "逐张发送"), 0, null)
                    dialogBuilder.setNegativeButton("取消", ForwardPickerCloseClick(activity, 1))
                    dialogBuilder.setPositiveButton("确定", DialogClickDispatcher(2, activity, selectedImages))
                    dialogBuilder.show()
                }
            }
            2 -> {
                val composingState = first as Ref.BooleanRef
                // The buffer is edited only while composingState.element is false.
                if (!composingState.element) {
                    val buffer = second as StringBuilder
                    if (buffer.isNotEmpty()) {
                        // Removes one trailing character, so a buffer of "123" becomes "12"; the
                        // third view is then cleared and the shortened buffer is passed on to
                        // redraw the markers.
                        buffer.deleteCharAt(buffer.lastIndex)
                        (third as TextView).text = ""
                        RedPacketActivity.updateDotMarkers(fourth as ArrayList<TextView>, buffer)
                    }
                }
            }
            3 -> {
                val inputView = first as TextInputEditText
                // Null text becomes an empty string, and trimming makes an all-whitespace name
                // count as empty.
                val nickname = inputView.getText()?.toString()?.trim().orEmpty()
                val activity = second as RegisterNicknameActivity
                when {
                    nickname.isEmpty() -> Toast.makeText(activity, "请输入昵称", Toast.LENGTH_SHORT).show()
                    // The length is counted after trimming, so 50 characters pass and 51 are
                    // rejected.
                    nickname.length > 50 -> Toast.makeText(activity, "昵称最多 50 个字符", Toast.LENGTH_SHORT).show()
                    else -> {
                        val progressView = third as android.widget.ProgressBar
                        progressView.visibility = View.VISIBLE
                        val button = fourth as MaterialButton
                        // The button is disabled before the launch, so another tap cannot start a
                        // second setup while this one runs.
                        button.isEnabled = false
                        activity.lifecycleScope.launch { NicknameSetupAction(activity, nickname, progressView, button).execute() }
                    }
                }
            }
            4 -> {
                val message = first as ChatMessage
                val isVideo = message.msgtype == "m.video"
                val viewHolder = second as RichMessageViewHolder
                val mediaUrl = third as String
                if (isVideo) {
                    viewHolder.openMedia(mediaUrl, message.body ?: "视频", message.roundVideo, viewHolder.durationView)
                } else {
                    val adapter = fourth as MessageAdapter
                    val urlsList = ArrayList<String>()
                    // Collects, in adapter order, the URLs of every image and gif message and
                    // every non-video album item, skipping null or blank ones.
                    for (m in adapter.messages) {
                        when (m.msgtype) {
                            "m.image", "m.gif" -> m.mediaUrl?.takeIf { it.isNotBlank() }?.let { urlsList.add(MessageAdapter.resolveMediaUrl(it)) }
                            "m.album" -> {
                                for (image in m.images ?: emptyList()) {
                                    // A null mimeType is read as empty, so that item is kept as an
                                    // image.
                                    if ((image.mimeType ?: "").contains("video/")) continue
                                    image.mediaUrl?.takeIf { it.isNotBlank() }?.let { urlsList.add(MessageAdapter.resolveMediaUrl(it)) }
                                }
                            }
                        }
                    }
                    val urls = urlsList.distinct()
                    // distinct keeps each URL's first position. With urls [a, b] and mediaUrl b,
                    // initial is 1; a URL that is not found gives -1, which becomes 0.
                    val initial = urls.indexOf(mediaUrl).coerceAtLeast(0)
                    // With no collected URLs, the gallery shows only the clicked URL.
                    viewHolder.itemView.context.startActivity(ImagePreviewIntents.newIntent(viewHolder.itemView.context, urls.ifEmpty { listOf(mediaUrl) }, initial))
                }
            }
            else -> {
                val media = first as DeviceMedia
                // A video click is passed on unchanged to the listener held in second.
                if (media.isVideo) {
                    (second as View.OnClickListener).onClick(v)
                } else {
                    val adapter = third as MediaAttachmentAdapter
                    // An item that is already selected skips the limit check, but it still reaches
                    // onMediaClick.
                    if (media.uri !in adapter.selectedUris) {
                        // With maxSelection 9 and nine items selected, a tenth new item only shows
                        // a toast and returns.
                        if (adapter.selectedUris.size >= adapter.maxSelection) {
                            Toast.makeText((fourth as MediaPickerHolder).itemView.context, "最多只能选择 ${adapter.maxSelection} 个媒体", Toast.LENGTH_SHORT).show()
                            return
                        }
                        adapter.selectedUris.add(media.uri)
                        adapter.notifyDataSetChanged()
                        adapter.onSelectionCountChanged(adapter.selectedUris.size)
                    }
                    // The item is forwarded with its overridden URI when uriOverrides has one, and
                    // with its own URI otherwise.
                    adapter.onMediaClick(media.copy(uri = adapter.uriOverrides[media.uri] ?: media.uri))
                }
            }
        }
    }
}
