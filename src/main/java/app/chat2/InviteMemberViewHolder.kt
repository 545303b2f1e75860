package app.chat2

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.cysara.xiuliao.InviteMembersActivity
import recycler.BaseViewHolder

/**
 * Keeps the row's checkbox and label alongside the hosting activity.
 */
class InviteMemberViewHolder(
    val activity: InviteMembersActivity,
    view: LinearLayout,
    val check: CheckBox,
    val label: TextView,
) : BaseViewHolder(view)
