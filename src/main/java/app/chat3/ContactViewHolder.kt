/*
 * Looks up and keeps the avatar, name and status text views of one contact row for the adapter to
 * fill on bind, along with the click callback it was built with.
 */
package app.chat3

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.SidebarItem
import com.cysara.xiuliao.R

/** 联系人列表项 ViewHolder */
class ContactViewHolder(
    itemView: View,
    val onItemClick: (SidebarItem.Contact) -> Any?
) : RecyclerView.ViewHolder(itemView) {

    val avatarView: TextView = itemView.findViewById(R.id.avatarView)
    val nameView: TextView = itemView.findViewById(R.id.nameView)
    val statusView: TextView = itemView.findViewById(R.id.statusView)
}
