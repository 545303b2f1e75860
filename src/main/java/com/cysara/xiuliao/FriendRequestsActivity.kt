/*
 * Shows pending friend requests in a list and keeps it current while the screen is visible. Each
 * resume registers a realtime listener and reloads the list, and onPause removes the listener
 * again. That way events are only handled while the activity is in the foreground.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat2.ChatListAdapter
import app.chat2.RealtimeEventHandler
import app.chat2.loadFriendRequests
import app.realtime.MessageEventDispatcher
import app.remote.ChatRepository
import app.ui.ActionHandler
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * Lists pending friend requests; a row's accept button accepts through ActionHandler(8). The list
 * reloads when a friend_request or friend_accepted event arrives.
 */
class FriendRequestsActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var adapter: ChatListAdapter
    lateinit var progressBar: ProgressBar
    lateinit var emptyText: TextView
    private val requestHandler = RealtimeEventHandler(2, this)
    /**
     * Kept in one field so that removeListener in onPause gets the same object that addListener
     * got in onResume.
     */
    private val requestListener: (String, String) -> Unit = { name, data -> requestHandler(name, data) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_requests)
        repository = ChatRepository(this)
        progressBar = findViewById(R.id.loading_progress)
        emptyText = findViewById(R.id.status_text)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        adapter = ChatListAdapter(ActionHandler(8, this))
        findViewById<RecyclerView>(R.id.request_list).apply {
            layoutManager = LinearLayoutManager(this@FriendRequestsActivity)
            adapter = this@FriendRequestsActivity.adapter
        }
    }

    override fun onPause() {
        // Removed before super.onPause so that no event reaches this screen after it leaves the
        // foreground.
        MessageEventDispatcher.removeListener(requestListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        MessageEventDispatcher.addListener(requestListener)
        // Reloading on every resume also picks up requests that changed while the screen was
        // hidden.
        loadRequests()
    }

    fun loadRequests() {
        lifecycleScope.launch { loadFriendRequests() }
    }
}
