/*
 * Account screen that binds a toolbar, an avatar, a nickname label and a progress bar, and wires
 * four click targets to AccountCenterClick with codes 0 to 3. After the views are bound, onCreate
 * starts profile loading in a coroutine tied to the activity's lifecycle. An image picker launcher
 * is registered when the activity is constructed, and its results go to a ModeCallback built with
 * 9 and this activity.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar

import kotlinx.coroutines.launch
import app.chat.model.UserInfo
import app.chat2.AccountCenterClick
import app.chat2.LoadProfileCoroutine
import app.remote.ChatRepository
import app.ui.insets.ModeCallback

import androidx.activity.result.contract.ActivityResultContracts
import util.EdgeToEdgeInsets
import androidx.appcompat.app.AppCompatActivity

class AccountCenterActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository
    lateinit var nicknameText: TextView
    lateinit var avatarImage: ImageView
    lateinit var progressBar: ProgressBar

    /**
     * Registering in a field initializer happens during construction, which the Activity Result
     * API requires to be before the activity is started.
     */
    @JvmField
    val imagePickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent(), ModeCallback<Uri?>(9, this))

    /**
     * Starts as null, and onCreate does not set it.
     */
    @JvmField
    var accountState: UserInfo? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_center)
        // Created before loadAccount runs, so the coroutine can use it.
        repository = ChatRepository(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        EdgeToEdgeInsets.applyToolbarInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener(AccountCenterClick(this, 0))

        progressBar = findViewById(R.id.pageLoading)
        avatarImage = findViewById(R.id.accountAvatar)
        nicknameText = findViewById(R.id.accountStatus)

        findViewById<View>(R.id.changePhotoButton).setOnClickListener(AccountCenterClick(this, 1))

        findViewById<View>(R.id.changePasswordButton).setOnClickListener(AccountCenterClick(this, 2))

        findViewById<View>(R.id.payoutAccountButton).setOnClickListener(AccountCenterClick(this, 3))

        // Called last, so repository and every lateinit view are set before the coroutine can read
        // them.
        loadAccount()
    }


    fun loadAccount() {
        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch { LoadProfileCoroutine(this@AccountCenterActivity)() }
    }


}
