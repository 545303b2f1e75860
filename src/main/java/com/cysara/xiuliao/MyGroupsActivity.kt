/*
 * Lists the user's group rooms in a RecyclerView backed by ContactListAdapter. GroupsLoader
 * receives the activity itself, which exposes repository, adapter, emptyText and loading as public
 * fields. A reload starts on every onResume.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat2.GroupsLoader
import app.chat3.ContactListAdapter
import app.remote.ChatRepository
import app.ui.ActionHandler
import app.ui.handlers.ClickListener
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch
import util.EdgeToEdgeInsets

/**
 * The group rooms the user is in. GroupsLoader fills the list; a row opens the group's chat
 * through ActionHandler(9).
 */
class MyGroupsActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var adapter: ContactListAdapter
    lateinit var emptyText: TextView
    lateinit var loading: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_groups)
        repository = ChatRepository(this)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        EdgeToEdgeInsets.applyToolbarInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener(ClickListener(11, this))
        loading = findViewById(R.id.myGroupsLoading)
        emptyText = findViewById(R.id.myGroupsEmpty)
        // One handler is created and captured by the adapter's click lambda, so every row tap
        // invokes it with the tapped item.
        val openGroup = ActionHandler(9, this)
        adapter = ContactListAdapter { openGroup(it) }
        findViewById<RecyclerView>(R.id.myGroupsList).apply {
            layoutManager = LinearLayoutManager(this@MyGroupsActivity)
            // The qualifier is needed because inside apply a bare `adapter` means the
            // RecyclerView's own property, which would be assigned to itself.
            adapter = this@MyGroupsActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded on every resume, so a group created or left elsewhere shows up.
        loading.visibility = View.VISIBLE
        lifecycleScope.launch { GroupsLoader(this@MyGroupsActivity).load() }
    }
}
