/*
 * Shows a searchable, paged list of a room's members. offset, hasMore and loading hold the paging
 * state. The scroll listener, the search watcher and onResume all go through loadMembers or
 * reloadMembers to load pages. A page is fetched in a coroutine kept in loadJob, and reloadMembers
 * cancels it and resets the state to start again from the first page.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.RoomProfileMember
import app.chat2.MemberListAdapter
import app.chat2.SearchTextWatcher
import app.chat2.loadMembers as loadMembersPage
import app.paging.MembersScrollListener
import app.remote.ChatRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.EdgeToEdgeInsets

class GroupMembersActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    var roomId: String? = null
    val members = arrayListOf<RoomProfileMember>()
    val adapter = MemberListAdapter(this, 0)
    lateinit var progressBar: ProgressBar
    lateinit var emptyText: TextView
    /**
     * Start position of the next page to fetch; zero means the first page.
     */
    var offset = 0
    /**
     * Once false, loadMembers does nothing until reloadMembers sets it back to true.
     */
    var hasMore = true
    /**
     * Set while a page request is in flight, so at most one page loads at a time.
     */
    var loading = false
    var keyword = ""
    var searchJob: Job? = null
    var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_members)
        repository = ChatRepository(this)
        // A missing extra becomes an empty string, which the blank check below treats the same as
        // no room.
        roomId = intent.getStringExtra("room_id").orEmpty()
        if (roomId.isNullOrBlank()) {
            finish()
            return
        }

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            EdgeToEdgeInsets.applyToolbarInsets(
                this@GroupMembersActivity,
                this,
                this@GroupMembersActivity.findViewById(android.R.id.content),
            )
            setNavigationOnClickListener { finish() }
        }
        progressBar = findViewById(R.id.loading_progress)
        emptyText = findViewById(R.id.status_text)
        findViewById<RecyclerView>(R.id.member_list).apply {
            layoutManager = LinearLayoutManager(this@GroupMembersActivity)
            adapter = this@GroupMembersActivity.adapter
            addOnScrollListener(MembersScrollListener(2, this@GroupMembersActivity))
        }
        findViewById<TextView>(R.id.members_search).addTextChangedListener(
            SearchTextWatcher(this, 1),
        )
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads from the first page, so the list picks up member changes made
        // elsewhere.
        if (this::repository.isInitialized && roomId != null) reloadMembers()
    }

    fun loadMembers() {
        if (loading || !hasMore) return
        loading = true
        // The spinner shows only for the first page; later pages load with the current rows still
        // visible.
        if (members.isEmpty()) progressBar.visibility = View.VISIBLE
        // The page itself is fetched and appended by GroupMembersLoader, which clears loading.
        loadJob = lifecycleScope.launch { loadMembersPage() }
    }

    fun reloadMembers() {
        // The in-flight page is cancelled so that it cannot append to the list once it is cleared,
        // and loading is reset because the cancelled job may never clear it.
        loadJob?.cancel()
        members.clear()
        adapter.notifyDataSetChanged()
        offset = 0
        hasMore = true
        loading = false
        loadMembers()
    }
}
