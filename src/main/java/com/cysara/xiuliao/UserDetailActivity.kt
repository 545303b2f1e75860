/*
 * Shows a user's profile from intent extras, either as a standalone profile or within a group
 * room. The avatar is loaded with Coil, and a masked name or ID is hidden rather than shown.
 * Detail loading runs through loadUserDetail, and clicks go to UserDetailClick, which receives an
 * index per view. While the screen is resumed, PrivilegePoller runs in balanceJob; loadBalance
 * fills the balance views only when canLoadBalance is set and userId is positive.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import app.chat.model.UserSummary
import app.chat.model.isMaskedIdentity
import app.chat2.PrivilegePoller
import app.chat2.UserDetailClick
import app.chat2.loadUserDetail
import app.remote.ChatRepository
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.EdgeToEdgeInsets

class UserDetailActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    /**
     * Stays 0 when the intent has no "user_id", and loadBalance then does nothing.
     */
    @JvmField var userId: Long = 0
    lateinit var username: String
    var displayName: String = ""
    lateinit var shownUser: UserSummary
    /**
     * When non-blank, the chat and invite buttons are hidden, and groupRemark, if set, replaces
     * the shown name.
     */
    @JvmField var groupRoomId: String = ""
    @JvmField var groupRemark: String = ""
    @JvmField var identityLoaded = false
    lateinit var addButton: MaterialButton
    lateinit var progressBar: ProgressBar

    /**
     * Re-enables the button as well as setting its text. addButton is lateinit, so calling this
     * before onCreate assigns it throws.
     */
    companion object {
        @JvmStatic
        fun setAddButtonText(activity: UserDetailActivity, text: String) {
            activity.addButton.text = text
            activity.addButton.isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        repository = ChatRepository(this)
        username = intent.getStringExtra("username") ?: ""
        userId = intent.getLongExtra("user_id", 0)
        groupRoomId = intent.getStringExtra("group_room_id") ?: ""
        groupRemark = intent.getStringExtra("group_remark") ?: ""

        // Either a username or a group room is required. Without both, the screen closes before
        // any listener or load is set up.
        if (username.isBlank() && groupRoomId.isBlank()) { finish(); return }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        EdgeToEdgeInsets.applyToolbarInsets(this, toolbar, findViewById(R.id.bottomActionsContainer))
        toolbar.setNavigationOnClickListener(UserDetailClick(this, 0))

        val passedDisplayName = intent.getStringExtra("display_name")
        // With display_name "Alice" the result is "Alice". If display_name is blank or
        // isMaskedIdentity reports it true, the username is used, unless that is masked too, which
        // gives "".
        displayName = when {
            !passedDisplayName.isNullOrBlank() && !passedDisplayName.isMaskedIdentity() -> passedDisplayName
            !username.isMaskedIdentity() -> username
            else -> ""
        }

        val privileged = intent.getBooleanExtra("privileged", false)
        shownUser = UserSummary(
            userId,
            intent.getStringExtra("public_id"),
            username,
            "",
            displayName,
            intent.getStringExtra("avatar_url"),
            privileged,
        )

        val avatarView = findViewById<ImageView>(R.id.ivAvatar)
        // A blank extra becomes null, so Coil receives null data and shows the fallback drawable.
        var avatarUrl = intent.getStringExtra("avatar_url")?.takeIf { it.isNotBlank() }
        // 相对路径补全为服务器地址
        if (avatarUrl != null && !avatarUrl.startsWith("http")) {
            avatarUrl = BuildConfig.API_BASE_URL + avatarUrl.trimStart(*charArrayOf())
        }
        val imageLoader = Coil.imageLoader(avatarView.context)
        val request = ImageRequest.Builder(avatarView.context)
        request.data(avatarUrl)
        request.target(avatarView)
        request.crossfade(true)
        request.placeholder(android.R.drawable.ic_menu_myplaces)
        request.error(android.R.drawable.ic_menu_myplaces)
        request.fallback(android.R.drawable.ic_menu_myplaces)
        imageLoader.enqueue(request.build())

        // A group remark takes precedence over displayName.
        findViewById<TextView>(R.id.tvName).text = groupRemark.ifBlank { displayName }
        showIdentity(username, intent.getStringExtra("public_id"))

        // Hidden until other code decides the button applies.
        addButton = findViewById(R.id.btnAddFriend); addButton.visibility = View.GONE
        progressBar = findViewById(R.id.progressBar)

        addButton.setOnClickListener(UserDetailClick(this, 1))
        findViewById<MaterialButton>(R.id.btnChat).setOnClickListener(UserDetailClick(this, 2))

        if (groupRoomId.isNotBlank()) {
            findViewById<MaterialButton>(R.id.btnChat).text = ""
            findViewById<MaterialButton>(R.id.btnChat).visibility = View.GONE
            findViewById<MaterialButton>(R.id.btnInvite).visibility = View.GONE
        }
        // The listener is attached even when the button was hidden above for a group context.
        findViewById<MaterialButton>(R.id.btnInvite).setOnClickListener(UserDetailClick(this, 3))

        lifecycleScope.launch { loadUserDetail() }
    }

    /**
     * Holds the single poller coroutine. onResume cancels any previous job before launching, so
     * repeated resumes never leave two pollers running.
     */
    private var balanceJob: Job? = null
    /**
     * False by default, so loadBalance returns immediately until other code sets it.
     */
    var canLoadBalance = false

    override fun onResume() {
        super.onResume()
        balanceJob?.cancel()
        // Passes the launched coroutine's own scope to poll.
        balanceJob = lifecycleScope.launch { PrivilegePoller(this@UserDetailActivity).poll(this) }
    }

    override fun onPause() {
        // Stops polling before the base pause handling, so no balance request is started while the
        // screen is paused.
        balanceJob?.cancel()
        super.onPause()
    }

    suspend fun loadBalance() {
        // A user ID of 0 or below means the intent supplied none.
        if (!canLoadBalance || userId <= 0) return
        val result = repository.getUserBalances(userId)
        // On failure the balance views keep their current text and visibility; the error is not
        // shown.
        if (result.isSuccess) {
            val balances = result.getOrThrow()
            findViewById<TextView>(R.id.tvBalance).apply {
                text = "${balances.balance}"; visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.tvTeamBalance).apply {
                // A teamBalance of 12.5 is shown as "可提现余额 ¥12.5".
                text = "可提现余额 ¥${balances.teamBalance}"; visibility = View.VISIBLE
            }
        }
    }

    fun showIdentity(username: String?, publicUserId: String?) {
        val tvUsername = findViewById<TextView>(R.id.tvUsername)
        val tvPublicId = findViewById<TextView>(R.id.tvPublicId)
        // A null or masked value hides its view. The username and public ID are checked
        // independently, so either can show alone.
        val safeUsername = username?.takeIf { !it.isMaskedIdentity() }
        val safePublicId = publicUserId?.takeIf { !it.isMaskedIdentity() }
        if (safeUsername == null) tvUsername.visibility = View.GONE else { tvUsername.visibility = View.VISIBLE; tvUsername.text = "$safeUsername" }
        if (safePublicId == null) tvPublicId.visibility = View.GONE else { tvPublicId.visibility = View.VISIBLE; tvPublicId.text = "$safePublicId" }
    }
}
