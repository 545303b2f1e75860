/*
 * Lets the user search for other users: the input field is wired to SearchTextWatcher and
 * SearchEditorActionListener, and searchUsers fetches results from ChatRepository into a
 * UserSearchAdapter. A progress bar and a state text show loading, empty and error states. The
 * repository, adapter and views are all set in onCreate, so searchUsers must not run before it.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import app.ui.ActionHandler
import app.chat2.SearchEditorActionListener
import app.chat2.SearchTextWatcher
import app.chat2.UserSearchAdapter
import app.chat2.loadPrivilege
import app.remote.ChatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.EdgeToEdgeInsets

class UserSearchActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var adapter: UserSearchAdapter
    lateinit var progressBar: ProgressBar
    lateinit var stateText: TextView
    var searchJob: Job? = null
    /**
     * Starts false; onCreate passes the adapter whatever this holds at that moment, before the
     * loadPrivilege coroutine is launched.
     */
    var isPrivileged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_search)
        repository = ChatRepository(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        EdgeToEdgeInsets.applyToolbarInsets(this, toolbar, findViewById(R.id.userSearchRoot))
        toolbar.setNavigationOnClickListener { finish() }
        progressBar = findViewById(R.id.progressBar)
        stateText = findViewById(R.id.userSearchState)
        adapter = UserSearchAdapter(isPrivileged, ActionHandler(11, this))
        findViewById<RecyclerView>(R.id.userSearchList).apply {
            layoutManager = LinearLayoutManager(this@UserSearchActivity)
            adapter = this@UserSearchActivity.adapter
        }

        val searchInput = findViewById<TextInputEditText>(R.id.userSearchInput)
        searchInput.addTextChangedListener(SearchTextWatcher(this, 3))
        searchInput.setOnEditorActionListener(SearchEditorActionListener(this, searchInput))
        searchInput.requestFocus()
        // Runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch { loadPrivilege() }
    }

    suspend fun searchUsers(keyword: String) {
        // Shows the spinner and hides any earlier empty or error text before the request;
        // whichever branch runs, the spinner is hidden again afterwards.
        progressBar.visibility = View.VISIBLE
        stateText.visibility = View.GONE
        repository.searchUsers(keyword)
            .onSuccess { list ->
                adapter.users = list
                // The empty-result text is always set but shown only for an empty list: 0 results
                // shows it, 3 results hides it and shows the rows.
                stateText.setText(R.string.user_search_empty)
                stateText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
            .onFailure { e ->
                adapter.users = emptyList()
                // On failure the old rows are cleared and the exception message is shown, or a
                // fixed fallback text when the message is null.
                stateText.text = e.message ?: "搜索失败，请稍后重试"
                stateText.visibility = View.VISIBLE
                Toast.makeText(this, e.message ?: "搜索失败", Toast.LENGTH_SHORT).show()
            }
        progressBar.visibility = View.GONE
    }
}
