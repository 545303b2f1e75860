/*
 * Builds a list of tappable rows for choosing a mention. An "everyone" row comes first, followed
 * by the room's members, leaving out the signed-in user and cancelled accounts. Each row's tap
 * goes to a ClickDispatcher that carries its member, which is null for the "everyone" row.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat.model.RoomProfileMember
import app.chat2.ClickDispatcher
import app.remote.ChatRepository
import app.ui.handlers.ClickListener
import kotlinx.coroutines.launch

/**
 * Picks whom to @mention in a group (extra room_id). Returns RESULT_OK with extras name and token
 * ("all" for everyone); ChatActivity inserts the mention.
 */
class MentionPickerActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    private lateinit var memberList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mention_picker)
        repository = ChatRepository(this)
        // A missing extra becomes an empty string and is passed to loadRoom unchanged.
        val roomId = intent.getStringExtra("room_id").orEmpty()
        findViewById<TextView>(R.id.mentionCloseButton).setOnClickListener(ClickListener(10, this))
        memberList = findViewById(R.id.mentionList)
        // This row is added synchronously before loading, so it is always first and stays even if
        // loading fails.
        addRow("所有人", null)
        lifecycleScope.launch {
            // Member rows are appended in profile order once loading finishes, and the load is
            // cancelled if the activity is destroyed first.
            repository.loadRoom(roomId, false).onSuccess { profile ->
                val self = repository.sessionStore.getMatrixUserId()
                profile.members
                    .filter { it.matrixUserId != self && !it.accountCancelled }
                    .forEach { addRow(it.visibleNickname(), it) }
            }.onFailure {
                // Falls back to a generic text when the failure carries no message.
                Toast.makeText(this@MentionPickerActivity, it.message ?: "成员加载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun addRow(label: String, member: RoomProfileMember?) {
        // With attachToRoot false, inflate returns the row itself; the layout's root must be a
        // TextView or the cast throws.
        val row = LayoutInflater.from(this).inflate(R.layout.item_mention_member, memberList, false) as TextView
        row.text = label
        row.setOnClickListener(ClickDispatcher(4, this, member))
        memberList.addView(row)
    }
}
