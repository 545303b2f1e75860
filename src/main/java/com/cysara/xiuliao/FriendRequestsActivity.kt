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
import app.realtime.MessageEventDispatcher
import app.remote.ChatRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * Lists pending friend requests and sends accept or refuse through MessageEventDispatcher.
 */
class FriendRequestsActivity : AppCompatActivity() {
    private lateinit var helper: ChatRepository
    private lateinit var adapter: ChatListAdapter
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView
    /**
     * A single listener instance is created so the same object can be removed in onPause and added
     * again in onResume.
     */
    private val requestListener = RealtimeEventHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_requests)
        helper = ChatRepository(this)
        progressBar = findViewById(R.id.loading_progress)
        emptyText = findViewById(R.id.status_text)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        adapter = ChatListAdapter { item, action ->
            if (item is ContactUi.RequestItem) {
                // true accepts and false refuses. Items that are not request items are ignored.
                if (action) {
                    MessageEventDispatcher.emitAccept(item.relation.id)
                } else {
                    MessageEventDispatcher.emitRefuse(item.relation.id)
                }
            }
        }
        findViewById<RecyclerView>(R.id.request_list).apply {
            layoutManager = LinearLayoutManager(this@FriendRequestsActivity)
            adapter = this@FriendRequestsActivity.adapter
        }
    }

    override fun onPause() {
        // The listener is removed before super.onPause, so no events reach this screen while it is
        // paused. This pairs with addListener in onResume.
        MessageEventDispatcher.removeListener(requestListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        MessageEventDispatcher.addListener(requestListener)
        // Requests are reloaded on every resume, so changes made while the screen was away show
        // up.
        loadRequests()
    }

    fun loadRequests() {
        lifecycleScope.launch {
            val requests = helper.fetchPendingRequests()
            adapter.submit(
                requests.map { relation ->
                    ContactUi.RequestItem(
                        id = relation.id,
                        title = relation.displayName ?: relation.username,
                        subtitle = "@${relation.username} 想添加你为好友",
                        avatarUrl = relation.avatarUrl,
                        relation = relation,
                    )
                },
            )
        }
    }
}
