package app.chat3

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionHandler
import com.cysara.xiuliao.R

/**
 * Friend-request row of ChatListAdapter mode 2. The accept button hands the row's Friend to onAccept.
 */
class FriendRequestViewHolder(
    itemView: View,
    val onAccept: ActionHandler,
) : RecyclerView.ViewHolder(itemView) {
    val tvName: TextView = itemView.findViewById(R.id.tvName)
    val tvId: TextView = itemView.findViewById(R.id.tvId)
    val acceptButton: View = itemView.findViewById(R.id.acceptButton)
}
