/*
 * Fills the card once in onCreate. loadMyCard receives the repository, four views and the
 * activity, and runs in lifecycleScope so it is cancelled if the screen closes first. The close
 * button goes to ClickListener(12).
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat2.loadMyCard
import app.remote.ChatRepository
import app.ui.handlers.ClickListener
import kotlinx.coroutines.launch

/**
 * Shows the signed-in user's card: name, account, avatar and the QR code others scan to add them.
 */
class MyQrActivity : AppCompatActivity() {
    private lateinit var repository: ChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_qr)
        repository = ChatRepository(this)
        findViewById<View>(R.id.qrCloseButton).setOnClickListener(ClickListener(12, this))
        lifecycleScope.launch {
            // The views are looked up after setContentView, so they exist, and loadMyCard's
            // parameter types fix each findViewById's generic type.
            loadMyCard(
                repository,
                findViewById(R.id.qrNameText),
                findViewById(R.id.qrAccountText),
                findViewById(R.id.qrAvatarImage),
                findViewById(R.id.qrCodeImage),
                this@MyQrActivity,
            )
        }
    }
}
