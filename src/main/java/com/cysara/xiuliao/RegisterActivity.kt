package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import app.ui.handlers.ClickListener
import app.remote.ChatRepository
import app.chat2.RegisterClickListener
import util.EdgeToEdgeInsets

/**
 * Account registration screen. The submit listener reads the three input fields directly.
 */
class RegisterActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // repository is created before setContentView and does not depend on any view.
        repository = ChatRepository(this)
        setContentView(R.layout.activity_register)
        // Inset padding must run after setContentView because it looks up the toolbar and
        // container views.
        EdgeToEdgeInsets.applyInsets(this, listOf(findViewById<View>(R.id.toolbar)), findViewById<View>(R.id.screenContainer))
        val passwordInput = findViewById<TextInputEditText>(R.id.passwordInput)
        val inviteCodeInput = findViewById<TextInputEditText>(R.id.confirmPasswordInput)
        val usernameInput = findViewById<TextInputEditText>(R.id.usernameInput)
        val titleText = findViewById<View>(R.id.registerTitle)
        val submitButton = findViewById<MaterialButton>(R.id.submitButton)
        val cancelButton = findViewById<MaterialButton>(R.id.cancelButton)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        titleText.visibility = View.VISIBLE
        // The listener takes the username, the password and the invite code, in that order; the
        // third field (inviteCodeInput) holds the invite code.
        submitButton.setOnClickListener(RegisterClickListener(usernameInput, passwordInput, inviteCodeInput, this, progressBar))
        cancelButton.setOnClickListener(ClickListener(13, this))
    }
}
