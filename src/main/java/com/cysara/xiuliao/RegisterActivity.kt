package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import base.ComponentActivityBase
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import app.ui.handlers.ClickListener
import app.remote.ChatRepository
import app.chat2.RegisterClickListener
import util.ColumnIndexes

/**
 * Account registration screen. The submit listener reads the three input fields directly.
 */
class RegisterActivity : ComponentActivityBase() {
    var binder: ChatRepository? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binder is created before setContentView and does not depend on any view.
        binder = ChatRepository(this)
        setContentView(R.layout.activity_register)
        // Inset padding must run after setContentView because it looks up the toolbar and
        // container views.
        ColumnIndexes.applyInsetsPadding(this, listOf(findViewById<View>(R.id.toolbar)), findViewById<View>(R.id.screenContainer))
        val passwordInput = findViewById<TextInputEditText>(R.id.passwordInput)
        val confirmPasswordInput = findViewById<TextInputEditText>(R.id.confirmPasswordInput)
        val usernameInput = findViewById<TextInputEditText>(R.id.usernameInput)
        val titleText = findViewById<View>(R.id.registerTitle)
        val submitButton = findViewById<MaterialButton>(R.id.submitButton)
        val cancelButton = findViewById<MaterialButton>(R.id.cancelButton)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        titleText.visibility = View.VISIBLE
        // Both password fields go to the listener together with the username, so the confirmation
        // can be compared with the password.
        submitButton.setOnClickListener(RegisterClickListener(passwordInput, confirmPasswordInput, usernameInput, this, progressBar))
        cancelButton.setOnClickListener(ClickListener(13, this))
    }
}
