/*
 * Holds one invite-list row, with its layout, checkbox and name label, plus the owning
 * InviteMembersActivity.
 */
package app.chat2

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.xiuliao.InviteMembersActivity

class InviteMemberViewHolder(
    val activity: InviteMembersActivity,
    view: LinearLayout,
    val check: CheckBox,
    val label: TextView,
) : RecyclerView.ViewHolder(view)
