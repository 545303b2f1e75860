/*
 * Shows the login screen. onCreate creates ChatRepository, sets the layout and pads the language
 * action and title bar for edge-to-edge insets. It prefills the username from the intent and shows
 * a toast for any account message. The login button's listener gets the three inputs, the message
 * layout, the progress bar, the button itself and this activity. The language action and the
 * switch-account button share LoginRegisterClick, told apart by the code 0 or 1.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.chat2.LoginClickListener
import app.chat2.LoginRegisterClick
import app.remote.ChatRepository
import util.EdgeToEdgeInsets
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class LoginActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The repository is created before the layout and any listener, so it is set before
        // anything attached below can reach it.
        repository = ChatRepository(this)

        setContentView(R.layout.activity_login)
        EdgeToEdgeInsets.applyInsets(
            this,
            listOf<View>(
                findViewById(R.id.languageAction),
                findViewById(R.id.titleBar)
            ),
            findViewById<View>(R.id.contentLayout)
        )
        // Code 0 is used here; the switch-account button uses the same class with code 1.
        findViewById<View>(R.id.languageAction).setOnClickListener(LoginRegisterClick(this, 0))

        val usernameInput = findViewById<TextInputEditText>(R.id.usernameInput)
        val passwordInput = findViewById<TextInputEditText>(R.id.passwordInput)
        val messageInput = findViewById<TextInputEditText>(R.id.messageInput)
        val messageInputLayout = findViewById<LinearLayout>(R.id.messageInputLayout)
        val loginButton = findViewById<MaterialButton>(R.id.loginButton)
        val switchAccountButton = findViewById<MaterialButton>(R.id.switchAccountButton)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // orEmpty leaves the field empty when the intent carries no username.
        usernameInput.setText(intent.getStringExtra("username").orEmpty())
        // The toast appears only when the intent carries this extra.
        intent.getStringExtra("account_message")?.let { notice ->
            Toast.makeText(this, notice, Toast.LENGTH_SHORT).show()
        }

        // The listener receives every view it may read or change, including the message layout and
        // the progress bar.
        loginButton.setOnClickListener(
            LoginClickListener(
                usernameInput,
                passwordInput,
                messageInput,
                this,
                messageInputLayout,
                progressBar,
                loginButton
            )
        )

        switchAccountButton.setOnClickListener(LoginRegisterClick(this, 1))
    }
}
