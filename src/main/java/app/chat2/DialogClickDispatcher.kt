/*
 * Turns a click on an AlertDialog into one of several activity actions, picked by kind. The
 * constructor's target and payload are cast per kind, so a caller must pass the pair that kind
 * expects or the click throws a ClassCastException. Network or storage work is launched in the
 * activity's lifecycleScope, so it stops when the activity is destroyed. Kinds 5 and 6 read the
 * dialog's which index to pick an item from their payload list.
 */
package app.chat2

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.chat.model.AlbumImage
import app.chat.model.GifFavorite
import app.chat.model.ConversationItem
import app.chat.model.PayoutAccount
import app.chat.model.RoomProfileMember
import app.chat.model.RoomSummary
import app.chat3.ConversationListFragment
import com.cysara.xiuliao.AccountCenterActivity
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.ForwardPickerActivity
import com.cysara.xiuliao.PayoutAccountsActivity
import com.cysara.xiuliao.ProfileActivity
import com.cysara.xiuliao.RedPacketActivity
import com.cysara.xiuliao.UserDetailActivity
import kotlinx.coroutines.launch

class DialogClickDispatcher(private val kind: Int, private val target: Any, private val payload: Any) : DialogInterface.OnClickListener {
    /**
     * which is the clicked list position for list dialogs, or a button constant for button
     * dialogs; only kinds 5 and 6 use it. Unknown kinds do nothing.
     */
    override fun onClick(dialog: DialogInterface, which: Int) { when (kind) {
        // Kind 0: the nickname is trimmed first, so a name of only spaces counts as empty and only
        // shows a toast.
        0 -> { val nickname=(target as EditText).text.toString().trim(); val activity=payload as AccountCenterActivity; when {
            nickname.isEmpty() -> Toast.makeText(activity,"昵称不能为空",Toast.LENGTH_SHORT).show()
            else -> { val avatarUrl=activity.accountState?.avatarUrl?:""
                activity.lifecycleScope.launch { SaveNicknameAction(activity,nickname,avatarUrl).execute() } }
        } }
        // Kind 1 removes the favourite GIF without further checks.
        1 -> { val activity=target as ChatActivity; val gif=payload as GifFavorite; activity.lifecycleScope.launch { removeGif(activity,gif) } }
        // Kind 2: checked position 1 splits an album into single messages, and any other position
        // forwards it as one message.
        2 -> { val alertDialog=dialog as AlertDialog; val activity=target as ForwardPickerActivity; @Suppress("UNCHECKED_CAST") val images=payload as List<AlbumImage>
            // When split, each image becomes a copy of the message, typed m.video for a video/
            // MIME type and m.image otherwise, with images cleared. For example, three images give
            // three messages. Otherwise one copy keeps the whole list, and its mediaUrl is the
            // first image's URL or null for an empty list.
            activity.selectedMessages = if (alertDialog.listView.checkedItemPosition==1) images.map{image->activity.message.copy(body=image.fileName?:"媒体",msgtype=if(image.mimeType?.startsWith("video/")==true)"m.video" else"m.image",mediaUrl=image.mediaUrl,fileName=image.fileName,mimeType=image.mimeType,fileSize=image.fileSize,images=null)} else listOf(activity.message.copy(mediaUrl=images.firstOrNull()?.mediaUrl,images=images))
            // The conversation list is reloaded after selectedMessages is set.
            activity.loadConversations() }
        // Kind 3 deletes the payout account that the dialog was opened for.
        3 -> { val activity=target as PayoutAccountsActivity; val account=payload as PayoutAccount; activity.lifecycleScope.launch { deletePayoutAccount(activity,account) } }
        // Kind 4: an empty remark after trimming is not refused here; it is passed on to
        // saveContactRemark.
        4 -> { val remark=(target as EditText).text.toString().trim(); val activity=payload as ProfileActivity; val username=activity.repository.sessionStore.currentUsername()
            // peerUserId is tried first. Otherwise the id comes from the mentionToken of the
            // first member who isn't the current user. Rooms that aren't direct are refused.
            val userId=activity.peerUserId?:(activity.roomProfile?.members?.firstOrNull{it.username!=username}?.mentionToken?.toLongOrNull()); when { activity.roomProfile?.direct!=true || userId==null -> Toast.makeText(activity,"暂时无法识别联系人，请稍后重试",Toast.LENGTH_SHORT).show(); else -> activity.lifecycleScope.launch { activity.saveContactRemark(userId,remark) }; } }
        // Kind 5: which indexes the member list directly. A member without a userId is stored as
        // 0. The label falls back to the username when displayName is null or blank.
        5 -> { @Suppress("UNCHECKED_CAST") val members=payload as ArrayList<RoomProfileMember>; val activity=target as RedPacketActivity; activity.selectedUserId=members[which].userId?:0L; activity.selectedOption=members[which].displayName.takeIf{it?.isNotBlank()==true}?:members[which].username; activity.refreshPacketUi() }
        // Kind 6 passes which to shareCard as the index of the chosen room.
        6 -> { val activity=target as UserDetailActivity; @Suppress("UNCHECKED_CAST") val rooms=payload as List<RoomSummary>; activity.lifecycleScope.launch { shareCard(activity, rooms, which) } }
        else -> Unit
    } }
}
