/*
 * Takes a chat message passed in as JSON, lets the user pick rooms to forward it to, and forwards
 * the chosen messages to the chosen rooms. onCreate parses the message and, for an album with two
 * or more items, first asks which media to forward. Each chosen item is turned into its own image
 * or video message; any other message is forwarded as it is. Only after that choice does
 * loadConversations load the room list, so selectedMessages is always filled before any room can
 * be picked. Row taps change selectedRoomIds and the confirm button, while submitForward reads
 * both lists to forward the messages.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.ChatMessage
import app.chat2.ForwardPickerClickListener
import app.chat2.ItemAdapter
import app.chat2.RealtimeEventHandler
import app.chat2.loadRooms
import app.net.ApiServiceFactory
import app.remote.ChatRepository
import app.ui.ActionHandler
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class ForwardPickerActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var message: ChatMessage
    /**
     * The list that submitForward sends; it stays empty until the album dialog is confirmed or the
     * non-album branch fills it.
     */
    var selectedMessages: List<ChatMessage> = emptyList()
    /**
     * Rows are the forward targets. A row asks ActionHandler 7 whether its room is selected, and a
     * tap toggles it through RealtimeEventHandler 1. The linked set keeps the order in which rooms
     * were picked, so forwarding follows that order.
     */
    val adapter = ItemAdapter(ActionHandler(7, this), RealtimeEventHandler(1, this))
    val selectedRoomIds = linkedSetOf<String>()

    lateinit var progressBar: ProgressBar
    lateinit var statusText: TextView
    lateinit var confirmButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)

        // A missing extra becomes an empty string, so a parse failure and a null result both end
        // in the toast and finish below.
        val json = intent.getStringExtra("message_json") ?: ""
        val parsedMessage = runCatching {
            ApiServiceFactory.gson.fromJson(json, ChatMessage::class.java)
        }.getOrNull()

        // The activity finishes before setContentView, so the lateinit views are never set here;
        // the return keeps the rest of onCreate from touching them.
        if (parsedMessage == null) {
            Toast.makeText(this, "消息无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        message = parsedMessage

        setContentView(R.layout.activity_forward_picker)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener(ForwardPickerClickListener(this@ForwardPickerActivity, 0))
        }
        confirmButton = findViewById(R.id.send_button)
        progressBar = findViewById(R.id.loading)
        statusText = findViewById(R.id.status_text)
        confirmButton.apply {
            setOnClickListener(ForwardPickerClickListener(this@ForwardPickerActivity, 1))
        }

        findViewById<RecyclerView>(R.id.message_list).apply {
            layoutManager = LinearLayoutManager(this@ForwardPickerActivity)
            adapter = this@ForwardPickerActivity.adapter
        }

        // The picker appears only for albums with at least two items; an album with zero or one
        // item is forwarded whole through the else branch.
        if (message.msgtype == "m.album" && (message.images ?: emptyList()).size >= 2) {
            val images = message.images ?: emptyList()
            // Every item starts checked, so tapping the next button right away forwards the whole
            // album.
            val selection = BooleanArray(images.size) { true }
            AlertDialog.Builder(this)
                .setTitle("选择要转发的图片或视频")
                .setMultiChoiceItems(images.mapIndexed { index, item -> item.fileName ?: "媒体 ${index + 1}" }.toTypedArray(), selection) { _, which, isChecked ->
                    selection[which] = isChecked
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    finish()
                }
                .setPositiveButton("下一步", null)
                .create()
                .apply {
                    // The positive button got a null listener and is rewired here once the dialog
                    // is shown, so an empty selection can keep the dialog open instead of closing
                    // it by default.
                    setOnShowListener {
                        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            val chosen = images.filterIndexed { index, _ -> selection[index] }
                            if (chosen.isEmpty()) {
                                Toast.makeText(this@ForwardPickerActivity, "请至少选择一个媒体文件", Toast.LENGTH_SHORT).show()
                                // Returns without dismissing, so the user can fix the selection.
                                return@setOnClickListener
                            }
                            // Each chosen item becomes its own image or video message. Checking 2 of
                            // 3 items yields 2 messages.
                            selectedMessages = chosen.map { item ->
                                val video = item.mimeType?.startsWith("video/") == true
                                ChatMessage(
                                    msgtype = if (video) "m.video" else "m.image",
                                    body = item.fileName ?: if (video) "视频" else "图片",
                                    mediaUrl = item.mediaUrl,
                                    thumbnailUrl = item.thumbnailUrl,
                                    fileName = item.fileName,
                                    mimeType = item.mimeType,
                                    fileSize = item.fileSize,
                                )
                            }
                            // The dialog closes before the room list starts loading.
                            dismiss()
                            loadConversations()
                        }
                    }
                    // Back or a tap outside the dialog ends the activity, the same as the cancel
                    // button.
                    setOnCancelListener { finish() }
                }
                .show()
        } else {
            // Non-album messages, and albums with fewer than two items, are forwarded unchanged as
            // a single message.
            selectedMessages = listOf(message)
            loadConversations()
        }
    }

    fun loadConversations() {
        // A missing extra is passed on as an empty string.
        val currentRoomId = intent.getStringExtra("current_room_id").orEmpty()
        lifecycleScope.launch {
            loadRooms(this@ForwardPickerActivity, currentRoomId)

            // This runs after loadRooms returns, so the button matches whatever selection exists
            // once the rooms are shown.
            updateConfirmButton()
        }
    }

    /** Forwards every selected message to every selected room, then closes. */
    fun submitForward() {
        // The room ids are passed as a list copied in the order they were picked; the toast and
        // finish follow as soon as this call returns.
        repository.forwardMessageToRooms(
            ApiServiceFactory.gson,
            selectedMessages,
            selectedRoomIds.toList(),
        )
        Toast.makeText(this@ForwardPickerActivity, "已转发", Toast.LENGTH_SHORT).show()
        finish()
    }

    fun updateConfirmButton() {
        // The button is enabled only when rooms are picked; with 3 rooms it reads "完成（3）", with
        // none it reads "完成" and cannot be tapped.
        confirmButton.isEnabled = selectedRoomIds.isNotEmpty()
        confirmButton.text =
            if (selectedRoomIds.isEmpty()) "完成"
            else "完成（${selectedRoomIds.size}）"
    }
}
