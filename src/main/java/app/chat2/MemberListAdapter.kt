/*
 * Adapts one RecyclerView to two screens, chosen by mode: 0 lists group members from a
 * GroupMembersActivity, and any other value lists friends from an InviteMembersActivity. The host
 * activity must match the mode, because every method casts it to that type and a mismatch throws
 * ClassCastException. Row views are made in onCreateViewHolder, by inflating the member layout or
 * by building a checkbox row in code. onBindViewHolder then fills them from the activity's list at
 * that position. Item count and contents are read from the activity on each call, so the lists
 * live in the activity.
 */
package app.chat2

import com.cysara.xiuliao.BuildConfig
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.cysara.xiuliao.GroupMembersActivity
import com.cysara.xiuliao.InviteMembersActivity
import com.cysara.xiuliao.R

class MemberListAdapter(val activity: AppCompatActivity, val mode: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = when (mode) {
        0 -> (activity as GroupMembersActivity).members.size
        else -> (activity as InviteMembersActivity).friends.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            0 -> {
                val item = holder as ImageTwoTextsViewHolder
                val member = (activity as GroupMembersActivity).members[position]
                val displayName = member.visibleNickname()
                item.titleView.text = displayName

                // Only the OWNER and ADMIN roles get a label, and the subtitle is hidden for any
                // other role.
                val roleText = when (member.role) {
                    "OWNER" -> "群主"
                    "ADMIN" -> "管理员"
                    else -> ""
                }
                item.subtitleView.apply {
                    text = roleText
                    isVisible = roleText.isNotBlank()
                }

                // Relative avatar paths are resolved against the server base URL
                val rawAvatarUrl = member.avatarUrl
                // A null or blank URL stays null, so Coil shows the fallback icon. A value without
                // "http" is appended to API_BASE_URL with its leading slashes removed, so "/a.png"
                // becomes API_BASE_URL + "a.png".
                val avatarUrl = rawAvatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    (if (url.contains("http")) {
                        url
                    } else {
                        "${BuildConfig.API_BASE_URL}${url.trimStart('/')}"
                    })
                }

                Coil.imageLoader(item.thumbView.context).enqueue(
                    ImageRequest.Builder(item.thumbView.context).apply {
                        data(avatarUrl)
                        target(item.thumbView)
                        placeholder(android.R.drawable.ic_menu_myplaces)
                        error(android.R.drawable.ic_menu_myplaces)
                        fallback(android.R.drawable.ic_menu_myplaces)
                    }.build()
                )

                // Each bind sets a new listener, so a recycled row dispatches for the member now
                // shown.
                item.itemView.setOnClickListener(
                    ClickDispatcher(
                        3,
                        item.owner.activity as GroupMembersActivity,
                        member
                    )
                )
            }
            else -> {
                val item = holder as InviteMemberViewHolder
                val friend = (activity as InviteMembersActivity).friends[position]
                val inRoom = item.activity.isInRoom(friend)
                val isInviting = item.activity.inviting
                // Friends already in the room, and every row while an invite is in progress, are
                // disabled and shown dimmed.
                val shouldSkipCheckAction = inRoom || isInviting

                // Uses the remark only if it is not blank, otherwise displayName, then username. A
                // blank displayName is still used, because only null falls through.
                val label = friend.remark?.takeIf { it.isNotBlank() }
                    ?: friend.displayName
                    ?: friend.username
                // Builds two lines, such as "Ann\n@ann", with the in-group note added after the
                // username.
                val statusText = buildString {
                    append(label)
                    append("\n@")
                    append(friend.username)
                    if (inRoom) {
                        append(" · 已在群内")
                    }
                }
                item.label.text = statusText

                // Detaches the old listener first, so setting isChecked for the reused row does
                // not fire a change for the previously bound friend.
                item.check.setOnCheckedChangeListener(null)
                // The checked state comes from selectedUsers, keyed by username, so it survives
                // recycling.
                item.check.isChecked = item.activity.selectedUsers.contains(friend.username)
                item.check.isEnabled = !shouldSkipCheckAction
                item.check.setOnCheckedChangeListener(
                    FriendCheckChangeListener(
                        item.activity,
                        friend,
                        1
                    )
                )
                item.itemView.alpha = if (shouldSkipCheckAction) 0.5f else 1f
                // A tap anywhere on the row flips the checkbox, unless it is disabled.
                item.itemView.setOnClickListener { if (!shouldSkipCheckAction) item.check.toggle() }
            }
        }
    }

    /**
     * viewType is ignored, because mode alone picks the row kind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (mode) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_group_member, parent, false)
                ImageTwoTextsViewHolder(this, view)
            }
            else -> {
                val row = LinearLayout(parent.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(20, 12, 20, 12)
                    // The minimum height is 68dp converted to pixels, for example 136 at density
                    // 2.0. The padding values are raw pixels.
                    minimumHeight = (68 * resources.displayMetrics.density).toInt()
                }
                val checkBox = CheckBox(parent.context)
                val label = TextView(parent.context).apply {
                    textSize = 15f
                    setTextColor((activity as InviteMembersActivity).getColor(R.color.chat_message_text))
                }
                row.addView(checkBox)
                // A zero width with weight 1 lets the label fill the space left after the
                // checkbox.
                row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                InviteMemberViewHolder(
                    activity as InviteMembersActivity,
                    row,
                    checkBox,
                    label
                )
            }
        }
    }
}
