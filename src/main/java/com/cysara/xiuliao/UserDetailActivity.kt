package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.V_2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import C4.F_2
import C4.z0
import app.chat.model.UserSummary
import model.isMaskedIdentity
import app.chat2.PrivilegePoller
import app.chat2.UserDetailClick
import app.chat2.UserDetailLoader
import app.remote.ChatRepository
import h.l_2
import H2.a_2
import R2.i

class UserDetailActivity : l_2() {
    private lateinit var repository: ChatRepository
    private var userId: Long = 0
    private lateinit var username: String
    private var displayName: String = ""
    private lateinit var userProfile: UserSummary
    private var groupRoomId: String = ""
    private var groupRemark: String = ""
    private var identityLoaded = false
    private lateinit var addButton: MaterialButton
    private lateinit var progressBar: ProgressBar

    companion object {
        @JvmStatic
        fun setAddButtonText(activity: UserDetailActivity, text: String) {
            activity.addButton.text = text
            activity.addButton.isEnabled = false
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

        if (username.isBlank() && groupRoomId.isBlank()) { finish(); return }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        T4.l_2.O(this, toolbar, findViewById(R.id.bottomActionsContainer))
        toolbar.setNavigationOnClickListener(UserDetailClick(this, 0))

        val passedDisplayName = intent.getStringExtra("display_name")
        displayName = when {
            !passedDisplayName.isNullOrBlank() && !passedDisplayName.isMaskedIdentity() -> passedDisplayName
            !username.isMaskedIdentity() -> username
            else -> ""
        }

        val privileged = intent.getBooleanExtra("privileged", false)
        userProfile = UserSummary(
            userId,
            intent.getStringExtra("public_id"),
            username,
            "",
            displayName,
            intent.getStringExtra("avatar_url"),
            privileged,
        )

        val avatarView = findViewById<ImageView>(R.id.ivAvatar)
        var avatarUrl = intent.getStringExtra("avatar_url")?.takeIf { it.isNotBlank() }
        // 相对路径补全为服务器地址
        if (avatarUrl != null && !avatarUrl.startsWith("http")) {
            avatarUrl = BuildConfig.API_BASE_URL + avatarUrl.trimStart(*charArrayOf())
        }
        val imageLoader = a_2.a(avatarView.context)
        val request = i(avatarView.context)
        request.c = avatarUrl
        request.e(avatarView)
        request.b()
        request.d(android.R.drawable.ic_menu_myplaces)
        request.c(android.R.drawable.ic_menu_myplaces)
        request.o = android.R.drawable.ic_menu_myplaces
        imageLoader.b(request.a())

        findViewById<TextView>(R.id.tvName).text = groupRemark.ifBlank { displayName }
        showIdentity(username, intent.getStringExtra("public_id"))

        addButton = findViewById(R.id.btnAddFriend); addButton.visibility = View.GONE
        progressBar = findViewById(R.id.progressBar)

        addButton.setOnClickListener(UserDetailClick(this, 1))
        findViewById<MaterialButton>(R.id.btnChat).setOnClickListener(UserDetailClick(this, 2))

        if (groupRoomId.isNotBlank()) {
            findViewById<MaterialButton>(R.id.btnChat).text = ""
            findViewById<MaterialButton>(R.id.btnChat).visibility = View.GONE
            findViewById<MaterialButton>(R.id.btnInvite).visibility = View.GONE
        }
        findViewById<MaterialButton>(R.id.btnInvite).setOnClickListener(UserDetailClick(this, 3))

        F_2.f(V_2.e(this), null, UserDetailLoader(this, null), 3)
    }

    private var balanceJob: z0? = null
    private var canLoadBalance = false

    override fun onResume() {
        super.onResume()
        balanceJob?.Q(null)
        balanceJob = F_2.f(V_2.e(this), null, PrivilegePoller(this, null), 3)
    }

    override fun onPause() {
        balanceJob?.Q(null)
        super.onPause()
    }

    suspend fun loadBalance() {
        if (!canLoadBalance || userId <= 0) return
        val result = repository.fetchRoomById(userId)
        if (result.isSuccess) {
            val balances = result.getOrThrow()
            findViewById<TextView>(R.id.tvBalance).apply {
                text = "${balances.balance}"; visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.tvTeamBalance).apply {
                text = "可提现余额 ¥${balances.teamBalance}"; visibility = View.VISIBLE
            }
        }
    }

    fun showIdentity(username: String?, publicId: String?) {
        val tvUsername = findViewById<TextView>(R.id.tvUsername)
        val tvPublicId = findViewById<TextView>(R.id.tvPublicId)
        val safeUsername = username?.takeIf { !it.isMaskedIdentity() }
        val safePublicId = publicId?.takeIf { !it.isMaskedIdentity() }
        if (safeUsername == null) tvUsername.visibility = View.GONE else { tvUsername.visibility = View.VISIBLE; tvUsername.text = "$safeUsername" }
        if (safePublicId == null) tvPublicId.visibility = View.GONE else { tvPublicId.visibility = View.VISIBLE; tvPublicId.text = "$safePublicId" }
    }
}
