/*
 * Shows the screen where a newly registered user sets a nickname. The field is prefilled from the
 * username extra, and the save tap goes to a ClickHandler given selector 3, the input, this
 * activity, the progress bar and the button.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import app.listeners.ClickHandler
import app.remote.ChatRepository
import util.EdgeToEdgeInsets

class RegisterNicknameActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)
        setContentView(R.layout.activity_register_nickname)
        EdgeToEdgeInsets.applyInsets(this, listOf(findViewById<View>(R.id.toolbar)), findViewById<View>(R.id.screenContainer))
        // Clearing the navigation icon leaves the toolbar with no back arrow on this step.
        findViewById<MaterialToolbar>(R.id.toolbar).navigationIcon = null

        val nicknameInput = findViewById<TextInputEditText>(R.id.nicknameInput)
        val username = intent.getStringExtra("username").orEmpty()
        if (username.isNotBlank()) {
            nicknameInput.setText(username)
            // The cursor is placed after the prefilled text, so typing continues the username
            // instead of starting before it.
            nicknameInput.setSelection(username.length)
        }

        val saveButton = findViewById<MaterialButton>(R.id.saveButton)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        saveButton.setOnClickListener(
            ClickHandler(
                3,
                nicknameInput,
                this,
                progressBar,
                saveButton
            )
        )
    }
}
