/*
 * Routes clicks from several screens and list rows through one listener class: the constructor's
 * kind picks a branch, and target and payload are cast to the types that branch expects. A
 * mismatched target or payload only fails with ClassCastException when the click happens, not at
 * construction. Some branches launch a coroutine on the activity's lifecycleScope, others call a
 * stored callback or start an activity. Every kind above 10 falls to the last branch, which
 * dismisses the PopupWindow payload and then invokes the target as a no-argument function.
 */
package app.chat2

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.PopupWindow
import androidx.lifecycle.lifecycleScope
import app.chat.model.GifFavorite
import app.chat.model.ConversationItem
import app.chat.model.Friend
import app.chat.model.RedPacketDetail
import app.chat.model.RoomMediaItem
import app.chat.model.RoomProfileMember
import app.chat.model.SidebarItem
import app.chat.model.UserSummary
import app.chat.model.isMaskedIdentity
import app.chat3.ConversationViewHolder
import app.chat3.FriendRequestViewHolder
import app.chat3.MessageAdapter
import app.chat3.RichMessageViewHolder
import app.intent.ChatIntents
import app.preview.ImagePreviewIntents
import app.ui.ActionHandler
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.GroupMembersActivity
import com.cysara.xiuliao.MentionPickerActivity
import com.cysara.xiuliao.RedPacketActivity
import kotlinx.coroutines.launch

/**
 * Shared click dispatch for several screens and list rows.
 * kind 0   send to room        target=ChatActivity             payload=GifFavorite
 * kind 1   action handler      target=ActionHandler            payload=RoomMediaItem
 * kind 2   forward row toggle  target=ForwardTargetViewHolder  payload=ForwardTarget
 * kind 3   open user detail    target=GroupMembersActivity     payload=RoomProfileMember
 * kind 4   mention pick result target=MentionPickerActivity    payload=RoomProfileMember? (null = everyone)
 * kind 5   open red packet     target=RedPacketActivity        payload=RedPacketDetail
 * kind 6   user list item      target=UserSearchAdapter        payload=UserSummary
 * kind 7   rich image preview  target=RichMessageViewHolder    payload=List<String> urls
 * kind 8   sidebar contact     target=app.chat3.ContactViewHolder payload=SidebarItem.Contact
 * kind 9   sidebar conv        target=ConversationViewHolder   payload=ConversationItem
 * kind 10  contact onAccept    target=FriendRequestViewHolder  payload=Friend
 * kind 11+ dismiss popup       target=DismissCallback          payload=PopupWindow
 */
internal class ClickDispatcher(
    private val kind: Int,
    private val target: Any?,
    private val payload: Any?
) : View.OnClickListener {
    override fun onClick(view: View) { val target = target; when (kind) {
        // replyTarget is read on the click, before the coroutine starts, so the send uses the
        // reply target as it was when the user tapped.
        0 -> { val activity = target as ChatActivity; val room = payload as GifFavorite; val message = activity.replyTarget
                activity.lifecycleScope.launch { SendChatMessageTask(activity, room, message).send() } }
        1 -> (target as ActionHandler).invoke(payload as RoomMediaItem)
        // The checkbox is flipped by hand, so a click anywhere on the row toggles it. The callback
        // gets the new state: an unchecked row reports (roomId, true).
        2 -> { val holder = target as ForwardTargetViewHolder; val checked = !holder.checkBox.isChecked; holder.checkBox.isChecked = checked; holder.toggleListener.invoke((payload as ForwardTarget).roomId, checked) }
        // A missing userId becomes 0L, and a masked matrixUserId becomes an empty string. This
        // keeps the masked identity off the detail screen.
        3 -> { val member = payload as RoomProfileMember; (target as GroupMembersActivity).startActivity(ChatIntents.userDetailIntent(target, UserSummary(
                        id = member.userId ?: 0L, publicUserId = member.revealedPublicId(), username = member.revealedUsername().orEmpty(),
                        matrixUserId = member.matrixUserId.takeUnless { it.isMaskedIdentity() }.orEmpty(),
                        displayName = member.visibleNickname(), avatarUrl = member.avatarUrl, privileged = member.privileged
                    ), target.roomId, member.groupRemark)) }
        // A null member means the whole room. The result is then name "所有人" and token "all".
        4 -> { val member = payload as RoomProfileMember?
            (target as MentionPickerActivity).apply {
            // A member without a displayName falls back to username. setResult comes before
            // finish() so the caller receives RESULT_OK with both extras.
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("name", if (member != null) member.displayName ?: member.username else "所有人")
                .putExtra("token", member?.mentionToken ?: "all")); finish() } }
        // The id is read and loading is switched on right away, before the claim coroutine starts.
        // The screen therefore shows the pending claim at once.
        5 -> { val id = (payload as RedPacketDetail).id; val activity = target as RedPacketActivity; activity.setLoading(true)
                activity.lifecycleScope.launch { activity.claimRedPacket(id) } }
        6 -> (target as UserSearchAdapter).onClick.invoke(payload as UserSummary)
        7 -> { val holder = target as RichMessageViewHolder; val context = holder.itemView.context
                // Each URL goes through resolveMediaUrl in its original order, so positions in the
                // preview match the message's image order.
                val images = (payload as List<String>).map { MessageAdapter.resolveMediaUrl(it) }
                context.startActivity(ImagePreviewIntents.newIntent(context, images)) }
        8 -> (target as app.chat3.ContactViewHolder).onItemClick.invoke(payload as SidebarItem.Contact)
        9 -> (target as ConversationViewHolder).itemClickListener.invoke(payload as ConversationItem)
        10 -> (target as FriendRequestViewHolder).onAccept.invoke(payload as Friend)
        else -> { (payload as PopupWindow).dismiss(); (target as () -> Unit).invoke() } } }
}
