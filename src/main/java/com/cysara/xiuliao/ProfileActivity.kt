/*
 * Shows the profile screen of the chat room whose id arrives in the intent, and closes at once
 * when that id is blank. onCreate binds the views and wires each row and button to a
 * ProfileClickHandler or ProfileMotionClick, each built with this activity and an integer
 * selector. It also starts the notification-switch load. refreshProfile hands the rest of the data
 * loading to ProfileLoader inside lifecycleScope. The companion helpers redraw the mute and
 * notification controls from a boolean, and setInteractionState keeps interactionEnabled and the
 * MotionLayout's own flag in step.
 */
package com.cysara.xiuliao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.materialswitch.MaterialSwitch
import app.chat.model.RoomProfile
import motion.MotionTransitionListener
import app.remote.ChatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.chat2.loadNotificationSwitch
import app.chat2.toggleNotificationsCoroutine
import app.chat2.MuteAllSwitchListener
import app.chat2.ProfileClickHandler
import app.chat2.ProfileLoader
import app.chat2.ProfileMotionClick

class ProfileActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var roomId: String
    lateinit var profileName: TextView
    var profileSubtitle: TextView? = null

    /**
     * Exposed as a plain JVM field. setInteractionState writes it together with the MotionLayout
     * flag, so the two should only change through that method.
     */
    @JvmField var interactionEnabled = false
    var roomProfile: RoomProfile? = null
    lateinit var heroAvatar: TextView
    lateinit var inviteRow: View
    lateinit var notificationSwitch: MaterialSwitch
    lateinit var notificationState: TextView
    var peerUserId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        repository = ChatRepository(this)
        roomId = intent.getStringExtra("room_id").orEmpty()
        // This returns before the lateinit views are assigned, so nothing below may run for a
        // blank id. repository is assigned above, so the onResume guard still passes.
        if (roomId.isBlank()) {
            finish()
            return
        }

        profileName = findViewById(R.id.profileName)
        profileSubtitle = findViewById(R.id.profileSubtitle)
        heroAvatar = findViewById(R.id.heroAvatar)
        inviteRow = findViewById(R.id.inviteRow)
        val title = intent.getStringExtra("title").orEmpty()
        // A blank or missing title falls back to the fixed label, so showProfileName never gets an
        // empty string here and the avatar never shows "?" on first draw.
        showProfileName(title.ifBlank { "聊天资料" })

        val motionLayout = findViewById<MotionLayout>(R.id.profileMotionLayout)
        val closeButton = findViewById<View>(R.id.closeProfileButton)
        // The layout starts with touch-driven transitions off, matching interactionEnabled's
        // initial false; setInteractionState is the place that turns them on.
        motionLayout.isInteractionEnabled = false
        findViewById<View>(R.id.bodyCard).setOnClickListener(
            ProfileMotionClick(this, motionLayout, 0)
        )
        findViewById<View>(R.id.backButton).setOnClickListener(
            ProfileClickHandler(this, 0)
        )
        closeButton.setOnClickListener(ProfileClickHandler(this, 1))
        // One listener instance serves both the avatar and the card, so tapping either runs the
        // same ProfileMotionClick with selector 1.
        val heroClickListener = ProfileMotionClick(this, motionLayout, 1)
        findViewById<View>(R.id.heroAvatar).setOnClickListener(heroClickListener)
        findViewById<View>(R.id.heroCard).setOnClickListener(heroClickListener)

        motionLayout.setTransitionListener(MotionTransitionListener(closeButton))
        inviteRow.setOnClickListener(ProfileClickHandler(this, 2))
        notificationSwitch = findViewById(R.id.notificationSwitch)
        notificationState = findViewById(R.id.notificationState)
        // On a first start this load runs and then onResume launches another, so two ProfileLoader
        // loads can be in flight together.
        refreshProfile()

        lifecycleScope.launch { loadNotificationSwitch() }

        findViewById<View>(R.id.groupFileRow).setOnClickListener(ProfileClickHandler(this, 3))
        findViewById<View>(R.id.groupMyNicknameRow).setOnClickListener(
            ProfileClickHandler(this, 4)
        )
        findViewById<View>(R.id.groupNicknameSwitchRow).setOnClickListener(
            ProfileClickHandler(this, 5)
        )
        findViewById<View>(R.id.clearChatRow).setOnClickListener(ProfileClickHandler(this, 6))
    }

    override fun onResume() {
        super.onResume()
        if (this::repository.isInitialized) {
            refreshProfile()
        }
    }

    /**
     * Each call launches a new coroutine in lifecycleScope and returns its Job, so the load is
     * cancelled when the activity is destroyed.
     */
    fun refreshProfile(): Job = lifecycleScope.launch {
        ProfileLoader(this@ProfileActivity).load()
    }

    fun openMediaList(type: String, title: String) {
        // The room title comes from whatever the header currently shows: the intent title or its
        // fallback, or a name ProfileLoader has since written.
        val roomTitle = profileName.text.toString()
        startActivity(
            Intent(this, RoomMediaActivity::class.java)
                .putExtra("room_id", roomId)
                .putExtra("media_type", type)
                .putExtra("title", title)
                .putExtra("room_title", roomTitle)
        )
    }

    fun showProfileName(name: String) {
        profileName.text = name
        // Only the first character is used, uppercased; for example "alice" gives "A", and an
        // empty name gives "?".
        heroAvatar.text = name.firstOrNull()?.uppercase() ?: "?"
    }

    // When interaction is turned off, snap the layout back to its start state.
    fun setInteractionState(motionLayout: MotionLayout, enabled: Boolean) {
        interactionEnabled = enabled
        motionLayout.isInteractionEnabled = enabled
        // No jump happens when the layout is already at profileStart, or when currentState is -1,
        // the value MotionLayout reports when it is not at a defined state.
        if (!enabled && motionLayout.currentState != R.id.profileStart && motionLayout.currentState != -1) {
            motionLayout.transitionToState(R.id.profileStart)
        }
    }

    companion object {
        @JvmStatic
        fun applyMuteState(activity: ProfileActivity, value: Boolean) {
            val switchView =
                activity.findViewById<MaterialSwitch>(R.id.groupMuteSwitch)
            val stateView = activity.findViewById<TextView>(R.id.muteBannerState)
            // The listener is detached before isChecked is set, so this programmatic update does
            // not fire MuteAllSwitchListener; a new listener is attached afterwards.
            switchView.setOnCheckedChangeListener(null)
            switchView.isChecked = value
            stateView.text = if (value) "已关群，全员禁言" else "已开群，成员可以发言"
            switchView.setOnCheckedChangeListener(
                MuteAllSwitchListener(switchView, activity, stateView)
            )
        }

        @JvmStatic
        fun updateNotificationState(activity: ProfileActivity, value: Boolean) {
            // The label changes at once, before the toggle coroutine has finished. Checked means
            // muted, as in loadNotificationSwitch.
            activity.notificationState.text = activity.getString(
                if (value) R.string.profile_notification_disabled else R.string.profile_notification_enabled
            )
            // The toggle runs in the activity's lifecycleScope, so leaving the screen cancels it
            // even though the label has already changed.
            activity.lifecycleScope.launch {
                activity.toggleNotificationsCoroutine(value)
            }
        }
    }
}
