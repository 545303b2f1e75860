package app.chat3

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionHandler
import com.cysara.xiuliao.R

/**
 * Friend-request row of ChatListAdapter mode 2. The accept button hands the row's Friend to onResult.
 */
class ResultCallbackHolder(
    itemView: View,
    val onResult: ActionHandler,
) : RecyclerView.ViewHolder(itemView) {
    val tvName: TextView = itemView.findViewById(R.id.tvName)
    val tvId: TextView = itemView.findViewById(R.id.tvId)
    val acceptButton: View = itemView.findViewById(R.id.acceptButton)
}
