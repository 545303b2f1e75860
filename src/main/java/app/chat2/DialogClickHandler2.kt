package app.chat2

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.chat.model.AlbumImage
import app.chat.model.ChatRoomInfo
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

/**
 * kind decides how target and payload are cast. A pairing that doesn't match throws
 * ClassCastException.
 */
class DialogClickHandler2(private val kind: Int, private val target: Any, private val payload: Any) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) { when (kind) {
        0 -> { val n=(target as EditText).text.toString().trim(); val a0=payload as AccountCenterActivity; when {
            // The nickname is trimmed first, so input with only spaces counts as empty.
            n.isEmpty() -> Toast.makeText(a0,"昵称不能为空",Toast.LENGTH_SHORT).show()
            else -> { val av=a0.accountState?.avatarUrl?:""
                a0.lifecycleScope.launch { SaveNicknameAction(a0,n,av).execute() } }
        } }
        1 -> { val a0=target as ChatActivity; val c2=payload as ChatRoomInfo; a0.lifecycleScope.launch { removeItem(a0,c2) } }
        2 -> { val pd=di as AlertDialog; val a0=target as ForwardPickerActivity; @Suppress("UNCHECKED_CAST") val mid=payload as List<AlbumImage>
            // Choosing position 1 sends each album item as its own message, typed by its MIME
            // prefix. Any other choice sends one message holding every item, using the first
            // item's URL.
            a0.selectedMessages = if (pd.listView.checkedItemPosition==1) mid.map{x->a0.message.copy(body=x.fileName?:"媒体",msgtype=if(x.mimeType?.startsWith("video/")==true)"m.video" else"m.image",mediaUrl=x.mediaUrl,fileName=x.fileName,mimeType=x.mimeType,fileSize=x.fileSize,images=null)} else listOf(a0.message.copy(mediaUrl=mid.firstOrNull()?.mediaUrl,images=mid))
            a0.loadConversations() }
        3 -> { val a0=target as PayoutAccountsActivity; val tg=payload as PayoutAccount; a0.lifecycleScope.launch { loadPayoutAccounts(a0,tg) } }
        4 -> { val n=(target as EditText).text.toString().trim(); val a0=payload as ProfileActivity; val s0=a0.repository.sessionStore2.currentUsername()
            // peerUserId is tried first. Otherwise the id comes from the mentionToken of the
            // first member who isn't the current user. Rooms that aren't direct are refused.
            val uid=a0.peerUserId?:(a0.roomProfile?.members?.firstOrNull{it.username!=s0}?.mentionToken?.toLongOrNull()); when { a0.roomProfile?.direct!=true || uid==null -> Toast.makeText(a0,"暂时无法识别联系人，请稍后重试",Toast.LENGTH_SHORT).show(); else -> a0.lifecycleScope.launch { a0.saveContactRemark(uid,n) }; } }
        // which indexes the member list. A missing userId becomes 0, and a blank display name
        // falls back to the username.
        5 -> { @Suppress("UNCHECKED_CAST") val mid=payload as ArrayList<RoomProfileMember>; val a0=target as RedPacketActivity; a0.selectedUserId=mid[which].userId?:0L; a0.selectedOption=mid[which].displayName.takeIf{it?.isNotBlank()==true}?:mid[which].username; a0.refreshPacketUi() }
        6 -> { val a0=target as UserDetailActivity; @Suppress("UNCHECKED_CAST") val items=payload as List<RoomSummary>; a0.lifecycleScope.launch { shareCard(a0, items, which) } }
        else -> Unit
    } }
}
