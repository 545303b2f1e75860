/*
 * Lets the user pick friends to invite into the chat room whose id arrives in the intent. onCreate
 * wires the views and starts an unfiltered load in lifecycleScope. loadFriends fetches friends
 * from ChatRepository, drops cancelled accounts, filters them by the query and asks the repository
 * which of their ids match the room. It then refreshes the list, the status line and the invite
 * button. selectedUsers, friends, roomMemberKeys and inviting are shared state that the listeners
 * and adapter built with this activity can reach.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.Friend
import app.chat2.InviteClickListener
import app.chat2.MemberListAdapter
import app.chat2.SearchTextWatcher
import app.remote.ChatRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.CancellationException
import util.EdgeToEdgeInsets

class InviteMembersActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    private lateinit var search: EditText
    lateinit var status: TextView
    private lateinit var progress: ProgressBar
    lateinit var inviteButton: MaterialButton
    lateinit var roomId: String
    /**
     * Built when the activity is constructed, before onCreate, with this activity and the code 1.
     */
    private val membersAdapter = MemberListAdapter(this, 1)
    /**
     * A linked set keeps insertion order and stores each user key once.
     */
    val selectedUsers = linkedSetOf<String>()
    var friends: List<Friend> = emptyList()
    private var roomMemberKeys: Set<String> = emptySet()
    var loadJob: Job? = null
    var inviting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_members)
        // orEmpty turns a missing extra into an empty string, so the blank check below catches
        // both cases.
        roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        // Returning right after finish leaves repository and the views uninitialised, so nothing
        // below may run without a room id.
        if (roomId.isBlank()) {
            finish()
            return
        }
        repository = ChatRepository(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.inviteToolbar)
        EdgeToEdgeInsets.applyToolbarInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener(InviteClickListener(this, 0))
        search = findViewById(R.id.searchInput)
        status = findViewById(R.id.statusView)
        progress = findViewById(R.id.progressBar)
        inviteButton = findViewById(R.id.inviteButton)
        findViewById<RecyclerView>(R.id.membersList).apply {
            layoutManager = LinearLayoutManager(this@InviteMembersActivity)
            adapter = membersAdapter
        }

        search.addTextChangedListener(SearchTextWatcher(this, 2))
        inviteButton.setOnClickListener(InviteClickListener(this, 1))
        // The empty query makes the first load show every friend that is not cancelled; the job is
        // kept in loadJob.
        loadJob = lifecycleScope.launch { loadFriends("") }
    }

    /**
     * This touches views, so it must run on the main thread, which is the default for
     * lifecycleScope.launch.
     */
    private suspend fun loadFriends(query: String) {
        progress.visibility = View.VISIBLE
        status.text = "正在加载好友"
        try {
            // getOrThrow turns a failed Result into an exception handled below. With query "an", a
            // friend whose remark is "Anna" matches because case is ignored. distinctBy keeps the
            // first friend for each userId.
            val loaded = repository.getFriends().getOrThrow()
                .filterNot { it.accountCancelled }
                .filter { friend ->
                    query.isBlank() || listOfNotNull(friend.remark, friend.displayName, friend.username, friend.publicUserId)
                        .any { value -> value.contains(query, ignoreCase = true) }
                }
                .distinctBy { friend -> friend.userId }
            // All id forms of every friend are gathered and duplicates are removed. A friend whose
            // username and publicUserId are both "bob" adds "bob" once, plus its userId as text.
            val matrixCandidates = loaded
                .flatMap { friend ->
                    listOfNotNull(
                        friend.username,
                        friend.publicUserId,
                        friend.matrixUserId,
                        friend.userId.toString()
                    )
                }
                .distinct()
            // The repository is not called when there are no candidates, and an empty set means no
            // friend counts as in the room.
            roomMemberKeys = if (matrixCandidates.isEmpty()) emptySet() else repository.checkMatrixUsers(roomId, matrixCandidates).getOrThrow()
            // friends is replaced only after both repository calls succeed, so a failure keeps the
            // previous list.
            friends = loaded
            // Friends matched by the room's keys are dropped from the selection
            friends.filter { isInRoom(it) }.forEach { selectedUsers.remove(it.username) }
            membersAdapter.notifyDataSetChanged()
            // With 3 friends and 1 selected, this reads "3 位好友 · 已选 1 人".
            status.text = if (friends.isEmpty()) "没有找到好友" else "${friends.size} 位好友 · 已选 ${selectedUsers.size} 人"
            // The button stays disabled while nothing is selected or an invite is in progress.
            inviteButton.isEnabled = selectedUsers.isNotEmpty() && !inviting
            inviteButton.text = "邀请（${selectedUsers.size}）"
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled load is not shown as a load error.
            throw error
        } catch (error: Exception) {
            // Only the status text changes on failure; the list and the button keep their previous
            // state.
            status.text = error.message ?: "好友加载失败"
        } finally {
            // The progress bar is hidden on success, on failure and on cancellation.
            progress.visibility = View.GONE
        }
    }

    // True when any of the friend's ids (lowercased) is among the keys returned for the room
    fun isInRoom(friend: Friend): Boolean = listOf(
        friend.username,
        friend.publicUserId,
        friend.matrixUserId,
        friend.userId.toString()
    ).any { value ->
        roomMemberKeys.contains(value?.lowercase(Locale.ROOT))
    }

    /**
     * Holds the intent key read in onCreate and a static entry point to the private loadFriends.
     */
    companion object {
        const val EXTRA_ROOM_ID = "room_id"

        /** The search field's query, run by inviteSearchDelayTask and inviteEmptySearchTask. */
        @JvmStatic
        suspend fun searchMembers(activity: InviteMembersActivity, query: String) = activity.loadFriends(query)
    }
}
