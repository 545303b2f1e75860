/*
 * Handles the chat screen's callbacks with one class whose behaviour is picked by the kind number
 * given at construction, so each instance serves a single registration on the ChatActivity.
 * Activity results are cast to the type each kind expects: a Uri for saving a GIF, a list of
 * picked media, permission booleans or maps, an ActivityResult from the mention picker or the
 * image editor, or a camera save flag. Most results write into activity state or into its media
 * attachment adapter. The insets listener closes the emoji panel when the keyboard appears, and
 * the menu listener sends popup items to the clear-history dialog or to calls.
 */
package app.chat2

import android.net.Uri
import android.app.Activity
import android.text.Annotation
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.chat3.DeviceMedia
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.R
import kotlinx.coroutines.launch

/** Anonymous callback objects from [ChatActivity]. */
public class ChatActivityCallbacks(val activity: ChatActivity, val kind: Int) :
    ActivityResultCallback<Any?>, OnApplyWindowInsetsListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Each branch casts output to the type that its kind's contract delivers. An instance
     * registered under one kind but handed another result type fails with a ClassCastException at
     * the cast.
     */
    override fun onActivityResult(output: Any?) {
        when (kind) {
            0 -> {
                val uri = output as Uri?
                if (uri != null) {
                    // The save runs in the activity's lifecycleScope, so it is cancelled if the
                    // activity is destroyed. A null uri is simply ignored.
                    activity.lifecycleScope.launch { SaveGifCoroutine(activity, uri).run() }
                    return
                }
                return
            }
            1 -> {
                val uris = output as List<Uri>
                if (uris.isEmpty()) return
                val newDevices = ArrayList<DeviceMedia>(uris.size)
                for (uri in uris) { run {
                    // When the resolver reports no MIME type, the fallback fails the video prefix
                    // check, so the item is treated as an image.
                    val type = activity.getContentResolver().getType(uri) ?: ""
                    val isVideo = type.startsWith("video/")
                    newDevices.add(DeviceMedia(uri, isVideo, 0L))
                }}
                // The picked media replace the adapter's current list rather than being appended
                // to it.
                activity.mediaAttachmentAdapter.setItems(newDevices)
                val adapter = activity.mediaAttachmentAdapter
                val selected = adapter.selectedUris
                // The selection is rebuilt from scratch and capped. For example, 12 picked uris
                // with maxSelection 9 shows all 12 items but selects only the first 9.
                selected.clear()
                selected.addAll(uris.take(adapter.maxSelection))
                // A full refresh is used because both the items and the selection changed.
                adapter.notifyDataSetChanged()
                val size = selected.size
                // The capped count is reported, so in the example above the callback receives 9.
                adapter.onSelectionCountChanged.invoke(size)
                return
            }
            2 -> {
                val isGranted = output as Boolean
                if (isGranted) {
                    activity.createCameraPhotoUri()
                } else {
                    Toast.makeText(activity, "\u9700\u8981\u76f8\u673a\u6743\u9650\u624d\u80fd\u62cd\u6444", Toast.LENGTH_SHORT).show()
                }
                return
            }
            3 -> {
                val isGranted = output as Boolean
                // Either outcome only shows a toast. Nothing is started from this callback.
                Toast.makeText(activity,
                    if (isGranted) "\u6743\u9650\u5df2\u5f00\u542f\uff0c\u8bf7\u518d\u6b21\u957f\u6309\u5f55\u97f3"
                    else "\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u624d\u80fd\u5f55\u97f3", Toast.LENGTH_SHORT).show()
                return
            }
            4 -> {
                // Kind 4 ignores output and asks the activity to recheck the permission, so it
                // does not depend on the result's type.
                if (activity.hasMediaPermission()) {
                    activity.showAttachmentSheet()
                } else {
                    Toast.makeText(activity, "\u9700\u8981\u7167\u7247\u548c\u89c6\u9891\u8bbf\u95ee\u6743\u9650", Toast.LENGTH_SHORT).show()
                }
                return
            }
            6 -> {
                val map = output as Map<*, *>
                // An empty map shows the same toast as the case where every permission is granted.
                if (map.isEmpty()) {
                    Toast.makeText(activity, "\u6743\u9650\u5df2\u5f00\u542f\uff0c\u8bf7\u518d\u6b21\u957f\u6309", Toast.LENGTH_SHORT).show()
                    return
                }
                val iterator = map.values.iterator()
                // A single denied entry shows the denial toast and stops. The success toast
                // appears only when every value is true.
                while (iterator.hasNext()) {
                    if (!(iterator.next() as Boolean)) {
                        Toast.makeText(activity, "\u5f55\u5236\u9700\u8981\u76f8\u673a\u548c\u9ea6\u514b\u98ce\u6743\u9650", Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                Toast.makeText(activity, "\u6743\u9650\u5df2\u5f00\u542f\uff0c\u8bf7\u518d\u6b21\u957f\u6309", Toast.LENGTH_SHORT).show()
                return
            }
            9 -> {
                val result = output as ActivityResult
                // The picker flag is cleared before the result is checked, so a cancelled picker
                // also resets it.
                activity.isMentionPickerOpen = false
                if (result.resultCode == Activity.RESULT_OK) {
                    val intent = result.data
                    val name = intent?.getStringExtra("name") ?: ""
                    val token = intent?.getStringExtra("token") ?: ""
                    val cursor = activity.messageInput.getSelectionStart()
                    // The replacement needs a recorded mention start and a cursor that has not
                    // moved before it. Example: mentionStart 5, cursor 6, name "Ann" gives the
                    // replacement "@Ann ", which replaces [5,6). The spans cover [5,9), leaving
                    // out the trailing space, and the cursor lands at 10.
                    if (activity.mentionStart >= 0 && cursor >= activity.mentionStart) {
                        val replacement = "@" + name + " "
                        val editable = activity.messageInput.getText()
                        editable.replace(activity.mentionStart, cursor, replacement)
                        val mentionEnd = activity.mentionStart + replacement.trim().length
                        // The token is stored as an Annotation keyed "mention", so it can be read
                        // back from the text. Exclusive-exclusive spans do not grow when the user
                        // types at their edges.
                        editable.setSpan(Annotation("mention", token), activity.mentionStart, mentionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        editable.setSpan(ForegroundColorSpan(activity.getColor(R.color.mention_text)), activity.mentionStart, mentionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        activity.messageInput.setSelection(activity.mentionStart + replacement.length)
                        activity.isMentionPickerOpen = false
                    }
                }
                // Focus returns to the input whether or not a mention was inserted.
                activity.messageInput.requestFocus()
                return
            }
            10 -> {
                val result = output as ActivityResult
                if (result.resultCode == Activity.RESULT_OK) {
                    val editedUriText = result.data?.getStringExtra("edited_image_uri")
                    val editedUri = editedUriText?.let { Uri.parse(it) }
                    val uri = activity.editingImageUri
                    if (editedUri != null && uri != null) {
                        val adapter = activity.mediaAttachmentAdapter
                        // The edit applies only while the original image is still selected. It is
                        // stored as an override keyed by the original uri, and the item itself is
                        // left unchanged.
                        if (adapter.selectedUris.contains(uri)) {
                            adapter.uriOverrides.put(uri, editedUri)
                            var position = -1
                            var index = 0
                            for (element in adapter.items) {
                                if (element.uri == uri) {
                                    position = index
                                    break
                                }
                                index++
                            }
                            if (position >= 0) {
                                // The adapter row is the item index plus one, so item 0 refreshes
                                // row 1.
                                adapter.notifyItemChanged(position + 1)
                            }
                        }
                    }
                }
                // The editing state is cleared on every outcome, including a cancel.
                activity.editingImageUri = null
                activity.isEditingImage = false
                return
            }
            else -> {
                // Every kind not listed above lands here and must deliver a Boolean.
                val isSaved = output as Boolean
                if (isSaved) {
                    val uri = activity.cameraPhotoUri
                    if (uri != null) {
                        // Only a true result with a stored cameraPhotoUri sends the photo as an
                        // image.
                        activity.sendMedia(uri, "m.image", "", false)
                    }
                }
                return
            }
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // All three conditions must hold. While suppressEmojiHide is set, the keyboard can appear
        // without closing the panel.
        if (insets.isVisible(WindowInsetsCompat.Type.ime()) && activity.emojiPanel.visibility == View.VISIBLE && !activity.suppressEmojiHide) {
            activity.hideEmojiPanel()
        }
        // The insets are returned unchanged, so this listener does not consume them.
        return insets
    }

    /**
     * Kind 7 serves the clear-history menu. Every other kind treats the menu as the call menu.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (kind) {
            7 -> {
                if (item.title.toString() == "") {
                    showClearHistoryDialog()
                }
            }
            else -> {
                val title = item.title.toString()
                if (title == "") {
                    activity.startCall("audio")
                } else if (title == "") {
                    activity.startCall("video")
                }
            }
        }
        // Every click is reported as handled, even when no title matched.
        return true
    }

    /** The clear-history confirmation; [ChatActivity.confirmClearHistory] shows it too. */
    fun showClearHistoryDialog() {
        // The message uses the title currently shown in the chat header, and a blank title is
        // replaced by the fallback.
        val peerName = activity.chatTitleText.text.toString()
        val shownName = if (peerName.isBlank()) "" else peerName
        val builder = AlertDialog.Builder(activity)
            .setTitle("")
        builder.setMessage("\u53ea\u6e05\u7a7a\u5f53\u524d\u8d26\u53f7\u4e2d\u4e0e\u201c" + shownName + "\u201d\u7684\u5386\u53f2\u8bb0\u5f55\uff0c\u4e0d\u4f1a\u5220\u9664\u5bf9\u65b9\u7684\u6d88\u606f\u3002")
        builder.setNegativeButton("\u53d6\u6d88", null)
        // The confirm action is delegated to DialogClickListener with code 2. The cancel button
        // has no listener, so it only dismisses the dialog.
        val clickListener = DialogClickListener(2, activity)
        builder.setPositiveButton("", clickListener)
        builder.show()
    }
}
