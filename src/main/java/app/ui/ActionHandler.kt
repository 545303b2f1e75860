/*
 * Routes clicks and lookups from several chat screens through one Function1, with kind choosing
 * the action. Most branches start an activity, launch a coroutine or show a toast and return Unit;
 * kinds 7 and 14 instead return a Boolean and a matching attachment or null, so callers read the
 * result by the kind they built the handler with.
 */
package app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.chat2.acceptFriend
import app.chat.model.ConversationItem
import app.chat.model.SidebarItem
import app.chat.model.Friend
import app.chat.model.RoomMediaItem
import app.chat.model.UserSummary
import app.chat3.ConversationListFragment
import app.chat3.ContactsFragment
import app.chat3.MediaAttachmentAdapter
import app.chat3.OpenChatLambda
import app.intent.ChatIntents
import com.cysara.xiuliao.ForwardPickerActivity
import com.cysara.xiuliao.FriendRequestsActivity
import com.cysara.xiuliao.MyGroupsActivity
import com.cysara.xiuliao.RoomMediaActivity
import com.cysara.xiuliao.UserSearchActivity
import kotlinx.coroutines.launch

/**
 * One callback type for many call sites. kind picks the branch, and target and p1 must have the
 * types that branch casts them to, or a ClassCastException is thrown. Any kind outside 7 to 14 (12 aside)
 * falls into the last branch.
 */
class ActionHandler(
    val kind: Int,
    val target: Any?
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            7 -> {
                val key = p1 as String
                // Returns whether the room id passed in is among the picker's selected rooms.
                return (target as ForwardPickerActivity).selectedRoomIds.contains(key)
            }

            8 -> {
                val request = p1 as Friend
                val id = request.id
                val activity = target as FriendRequestsActivity
                // Acceptance runs on the activity's lifecycle scope, so it is cancelled if the
                // activity is destroyed first.
                activity.lifecycleScope.launch { activity.acceptFriend(id) }
                return Unit
            }

            9 -> {
                val group = p1 as SidebarItem.Contact
                val context: Context = target as MyGroupsActivity
                // Opens the group's chat with an unread count of 0 and no first unread event id.
                context.startActivity(ChatIntents.chatIntent(context, group.id, group.name, 0, null))
                return Unit
            }

            10 -> {
                (target as RoomMediaActivity).openMedia(p1 as RoomMediaItem, null)
                return Unit
            }

            11 -> {
                val user = p1 as UserSummary
                val context: Context = target as UserSearchActivity
                // Opens the user's detail screen, passing null for both trailing arguments.
                context.startActivity(ChatIntents.userDetailIntent(context, user, null, null))
                return Unit
            }

            13 -> {
                val contact = p1 as SidebarItem.Contact
                val fragment = target as ContactsFragment
                // A cancelled account gets a short toast instead of a chat, so no conversation is
                // opened for it.
                if (contact.accountCancelled) {
                    Toast.makeText(
                        fragment.requireContext(),
                        "\u8be5\u8d26\u53f7\u5df2\u9500\u53f7\uff0c\u65e0\u6cd5\u53d1\u8d77\u4f1a\u8bdd",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val id = contact.id
                    val name = contact.name
                    // A blank id skips opening silently, with no toast.
                    if (!id.isBlank()) {
                        // Launching on the view lifecycle scope ties the open to the fragment's
                        // view, cancelling it when the view is destroyed.
                        fragment.viewLifecycleOwner.lifecycleScope.launch {
                            OpenChatLambda(fragment, id, name)()
                        }
                    }
                }
                return Unit
            }

            14 -> {
                val uri = p1 as Uri
                val items = (target as MediaAttachmentAdapter).items
                // Returns the first attachment whose uri equals the given one, or null when none
                // matches or the list is empty.
                return items.firstOrNull { it.uri == uri }
            }

            else -> {
                val item = p1 as ConversationItem
                val fragment = target as ConversationListFragment
                // The two sentinel ids are checked first: they toggle the archive view and
                // re-render the list instead of opening a chat, so they never reach the
                // cancelled-account check.
                if (item.id == "__archived_messages__") {
                    fragment.archiveOpen = true
                    fragment.renderConversations()
                } else if (item.id == "__archive_back__") {
                    fragment.archiveOpen = false
                    fragment.renderConversations()
                } else if (item.accountCancelled) {
                    Toast.makeText(
                        fragment.requireContext(),
                        "\u8be5\u8d26\u53f7\u5df2\u9500\u53f7\uff0c\u65e0\u6cd5\u53d1\u9001\u6d88\u606f",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // A regular conversation opens its chat, passing its unread count and first
                    // unread event id into the intent.
                    val context = fragment.requireContext()
                    fragment.startActivity(
                        ChatIntents.chatIntent(
                            context,
                            item.id,
                            item.name,
                            item.unreadCount,
                            item.firstUnreadEventId
                        )
                    )
                }
                return Unit
            }
        }
    }
}
