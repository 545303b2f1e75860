package com.cysara.xiuliao

import android.os.Bundle
import android.widget.LinearLayout

import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import coroutines.CoroutineLauncher
import app.chat2.CreateGroupClickListener
import app.chat2.LoadFriendsForGroup
import app.remote.ChatRepository

import util.ColumnIndexes
import base.ComponentActivityBase

class CreateGroupActivity : ComponentActivityBase() {

    lateinit var repository: ChatRepository
    lateinit var  groupNameInput: TextInputEditText
    lateinit var membersContainer: LinearLayout
    lateinit var createButton: MaterialButton
    /**
     * Stays empty until the friend list has loaded.
     */
    var members: List<Any?> = emptyList()
    /**
     * Keeps ids in selection order and ignores a second add of the same id.
     */
    val selectedIds = linkedSetOf<Long>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the friend-loading coroutine starts, which may use it.
        repository = ChatRepository(this)
        setContentView(R.layout.activity_create_group)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        ColumnIndexes.setupToolbar(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener(CreateGroupClickListener(this, 0))
        groupNameInput = findViewById(R.id.groupNameInput)
        membersContainer = findViewById(R.id.membersContainer)
        createButton = findViewById(R.id.createGroupButton)
        createButton.setOnClickListener(CreateGroupClickListener(this, 1))
        // Loads friends in lifecycleScope, so the work is cancelled when the activity is
        // destroyed.
        CoroutineLauncher.launch(lifecycleScope, null, LoadFriendsForGroup(this, null), 3)
    }




}
