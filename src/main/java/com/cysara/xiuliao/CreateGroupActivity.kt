/*
 * Group creation screen that binds a name field, a container for the member list and a create
 * button, and routes toolbar navigation and create clicks to CreateGroupClickListener with codes 0
 * and 1. After setup, onCreate loads friends in a lifecycle-bound coroutine through
 * LoadFriendsForGroup. The chosen friends' usernames are kept in selectedUsernames.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.launch
import app.chat.model.Friend
import app.chat2.CreateGroupClickListener
import app.chat2.LoadFriendsForGroup
import app.remote.ChatRepository

import util.EdgeToEdgeInsets

class CreateGroupActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository
    lateinit var  groupNameInput: TextInputEditText
    lateinit var membersContainer: LinearLayout
    lateinit var createButton: MaterialButton
    /**
     * Empty until the friend list is loaded.
     */
    var friends: List<Friend> = emptyList()
    /**
     * Keeps the selected friends' usernames in selection order and ignores a second add of the
     * same username.
     */
    val selectedUsernames = linkedSetOf<String>()

    /**
     * repository and every view are set before the loading coroutine starts, so the loader can use
     * them.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)
        setContentView(R.layout.activity_create_group)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        EdgeToEdgeInsets.applyToolbarInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener(CreateGroupClickListener(this, 0))
        groupNameInput = findViewById(R.id.groupNameInput)
        membersContainer = findViewById(R.id.membersContainer)
        createButton = findViewById(R.id.createGroupButton)
        createButton.setOnClickListener(CreateGroupClickListener(this, 1))
        // Launched last in lifecycleScope, so loading stops if the activity is destroyed.
        lifecycleScope.launch { LoadFriendsForGroup(this@CreateGroupActivity).load() }
    }




}
