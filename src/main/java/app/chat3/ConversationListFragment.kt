/*
 * Shows the user's rooms as a list that switches between a normal view and an archived view.
 * onViewCreated must run first, since it creates the repository and adapter that every other
 * method uses. It then starts a refresh-event collector for the progress bar, does a first load,
 * and listens for archive back requests. loadConversations fills the shared conversations field,
 * and renderConversations turns it into rows, adding synthetic archive-entry and back rows that
 * the long-press menu skips. Menu changes are applied locally at once, then sent to the repository
 * and followed by a reload.
 */
package app.chat3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.chat.model.ConversationItem
import app.chat.model.RoomSummary
import app.chat2.ItemAdapter
import app.chat2.RealtimeEventHandler
import app.realtime.MessageEventDispatcher
import app.remote.ChatRepository
import app.ui.ActionHandler
import com.cysara.xiuliao.R
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ConversationListFragment : Fragment() {

    lateinit var repository: ChatRepository
    lateinit var adapter: ItemAdapter
    private lateinit var progressBar: android.widget.ProgressBar

    /**
     * The guard is cleared as soon as the launched coroutine begins, before the fetch, so it does
     * not span the whole fetch.
     */
    private var loadStarted = false
    // Set by the row click (ActionHandler) on the archive entry and its back row.
    var archiveOpen = false
    private var pendingRefresh = false
    /**
     * Holds the last fetched rooms, also edited locally by updatePreferences; renderConversations
     * reads only this list.
     */
    var conversations: List<RoomSummary> = emptyList()
    /**
     * Added in onStart and removed in onStop, so it receives dispatcher events only while the
     * fragment is started.
     */
    private val updateListener = RealtimeEventHandler(10, this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.reply_close_dialog_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        repository = ChatRepository(requireContext())
        progressBar = view.findViewById(R.id.tabActivity)
        // Row clicks open the chat, or switch between the normal and the archived list.
        adapter = ItemAdapter(
            onItemClick = ActionHandler(15, this),
            onItemLongClick = ::showConversationMenu,
        )
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.traffic_entry_view).apply {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(requireContext())
            adapter = this@ConversationListFragment.adapter
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The spinner appears only for Refreshing while no rooms are loaded, so a refresh over
            // an existing list leaves it hidden; any other event hides it.
            repository.conversationRefresh.collect { evt ->
                if (evt is ChatRepository.ConversationRefreshEvent.Refreshing) {
                    if (conversations.isEmpty()) progressBar.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.GONE
                }
            }
        }

        // Only this first load clears the adapter; onStart calls loadConversations again without
        // wiping.
        loadConversations(wipeExisting = true)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on each start, so back requests are
            // ignored while stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                repository.archiveBackRequests.collect {
                    // Requests count only while the archive view is open; a null room id is stored
                    // as 0 before the normal list is reloaded.
                    if (archiveOpen) {
                        archiveOpen = false
                        repository.captureSelectedRoomForRestore(ChatRepository.ViewMode.ALL, it ?: 0L)
                        loadConversations(wipeExisting = false)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        MessageEventDispatcher.addListener(updateListener)
        loadConversations(wipeExisting = false)
    }

    override fun onStop() {
        MessageEventDispatcher.removeListener(updateListener)
        super.onStop()
    }

    // ── Conversation list ────────────────────────────────────────────────────

    fun loadConversations(wipeExisting: Boolean) {
        if (loadStarted) return
        loadStarted = true
        viewLifecycleOwner.lifecycleScope.launch {
            loadStarted = false
            // Clearing happens before the fetch, so the old rows are not shown during a full
            // reload.
            if (wipeExisting) adapter.updateItems(emptyList())
            try {
                val result = repository.fetchConversations()
                result.onSuccess { rows ->
                    conversations = rows
                    renderConversations()
                }
                // On failure conversations keeps its previous rooms and they are rendered again,
                // with the error message or a fallback text shown.
                result.onFailure { e ->
                    renderConversations()
                    Toast.makeText(requireContext(), e.message ?: "加载失败", Toast.LENGTH_LONG).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                renderConversations()
                Toast.makeText(requireContext(), e.message ?: "加载失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun renderConversations() {
        val archived = conversations.filter { it.archived }
        if (archiveOpen) {
            val backRow = ConversationItem(
                id = "__archive_back__",
                name = "返回全部消息",
                preview = "",
                time = "",
                unreadCount = 0,
                // color resource shared by the archive entries
                avatarColor = R.color.main_archive_avatar,
                isGroup = false,
                pinned = true,
                lastMessageTs = Long.MAX_VALUE,
            )
            // The back row sorts first through lastMessageTs Long.MAX_VALUE, and only archived rooms
            // follow it; hidden rooms are filtered only in the normal view.
            adapter.updateItems(listOf(backRow) + archived.map { it.toRow() })
        } else {
            // Archived rooms and rooms the message store marks hidden are left out; if any
            // archived room exists, one summary row stands for all of them.
            val normal = conversations.filterNot { it.archived || repository.messageStore.isHiddenRoom(it.roomId) }
                .map { it.toRow() }.toMutableList()
            if (archived.isNotEmpty()) {
                // A null timestamp counts as 0; with timestamps 5, null and 9 the room at 9
                // supplies preview and time.
                val last = archived.maxByOrNull { it.lastMessageTs ?: 0 }
                // The summary's unread count is the sum over archived rooms, and it shows muted
                // only when every archived room is muted.
                normal.add(ConversationItem(
                    id = "__archived_messages__",
                    name = "已归档消息",
                    preview = last?.lastMessageBody ?: "${archived.size} 个已归档对话",
                    time = ChatUtils.formatTime(last?.lastMessageTs),
                    unreadCount = archived.sumOf { it.unreadCount },
                    avatarColor = R.color.main_archive_avatar,
                    isGroup = false,
                    muted = archived.all { it.muted },
                    lastMessageTs = last?.lastMessageTs ?: 0L,
                ))
            }
            adapter.updateItems(normal)
        }
    }

    private fun RoomSummary.toRow(): ConversationItem {
        // The sender name is used only when the last message came from someone other than the
        // current user.
        val senderName = ChatUtils.extractUserName(lastMessageSender)?.takeIf { !repository.isCurrentUser(lastMessageSender) }
        // Title order: cancelled-account text, then a title without "!", a non-blank name, the
        // sender name, and finally the room id.
        val title = if (otherMemberCancelled) "已销号"
            else this.title?.takeIf { !it.contains("!") }
                ?: this.name?.takeIf { it.isNotBlank() }
                ?: senderName
                ?: roomId
        // A non-blank trimmed draft replaces the whole preview, including the mention prefix.
        val draft = repository.messageStore.draftFor(roomId).trim()
        val group = !direct
        val body = buildPreviewText(lastMessageSender, lastMessageSenderName, lastMessageBody.orEmpty(), group)
        return ConversationItem(
            id = roomId,
            name = title,
            preview = if (draft.isNotEmpty()) "草稿：$draft" else (if (mentioned) "[群内有人@你] " else "") + body,
            time = ChatUtils.formatTime(lastMessageTs),
            unreadCount = unreadCount,
            firstUnreadEventId = firstUnreadEventId,
            avatarColor = ChatUtils.pickAvatarColor(title),
            avatarUrl = avatarUrl,
            isGroup = group,
            pinned = pinned,
            muted = muted,
            archived = archived,
            accountCancelled = otherMemberCancelled,
            lastMessageTs = lastMessageTs ?: 0L,
        )
    }

    /**
     * Only group rooms with a non-blank body get a name prefix: the current user's own text, the
     * trimmed sender name, a name extracted from the sender, or a generic member label; sender
     * name "  A  " with body "hi" gives "A：hi".
     */
    fun buildPreviewText(sender: String?, senderName: String?, body: String, isGroup: Boolean): String {
        if (!isGroup || body.isBlank()) return body
        val name = when {
            repository.isCurrentUser(sender) -> "您"
            !senderName?.trim().isNullOrEmpty() -> senderName!!.trim()
            else -> ChatUtils.extractUserName(sender)?.takeIf { it.isNotBlank() } ?: "群成员"
        }
        return "$name：$body"
    }

    private fun showConversationMenu(anchor: View, item: ConversationItem) {
        // The synthetic back and archive-entry rows get no menu.
        if (item.id == "__archive_back__") return
        if (item.id == "__archived_messages__") return
        val menu = PopupMenu(requireContext(), anchor)
        menu.menu.add(if (item.pinned) "取消置顶" else "置顶").setOnMenuItemClickListener {
            updatePreferences(item, pinned = !item.pinned)
            true
        }
        menu.menu.add(if (item.muted) "取消免打扰" else "消息免打扰").setOnMenuItemClickListener {
            updatePreferences(item, muted = !item.muted)
            true
        }
        menu.menu.add(if (item.archived) "取消归档" else "归档").setOnMenuItemClickListener {
            updatePreferences(item, archived = !item.archived)
            true
        }
        menu.show()
    }

    /**
     * A null argument keeps the room's current value; the local list is updated and drawn at once,
     * then reloaded after the repository call on both success and failure so it matches the stored
     * state.
     */
    private fun updatePreferences(item: ConversationItem, pinned: Boolean? = null, muted: Boolean? = null, archived: Boolean? = null) {
        conversations = conversations.map { conv ->
            if (conv.roomId == item.id) conv.copy(
                pinned = pinned ?: conv.pinned,
                muted = muted ?: conv.muted,
                archived = archived ?: conv.archived,
            ) else conv
        }
        renderConversations()
        viewLifecycleOwner.lifecycleScope.launch {
            repository.updatePreferences(item.id, pinned, muted, archived).onSuccess {
                loadConversations(wipeExisting = false)
            }.onFailure { e ->
                loadConversations(wipeExisting = false)
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
