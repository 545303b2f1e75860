package app.chat3

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionHandler
import com.cysara.xiuliao.R

/**
 * Looks up each row view once, so binding reuses these fields. Clicks go to itemClickListener and
 * long presses to onItemLongClick.
 */
class ConversationViewHolder(
    itemView: View,
    val itemClickListener: ActionHandler,
    val onItemLongClick: ItemLongClickHandler,
) : RecyclerView.ViewHolder(itemView) {

    val initialView: TextView = itemView.findViewById(R.id.itemTitle)
    val avatarView: ImageView = itemView.findViewById(R.id.itemAvatar)
    val nameView: TextView = itemView.findViewById(R.id.itemSubtitle)
    val previewView: TextView = itemView.findViewById(R.id.itemTime)
    val timeView: TextView = itemView.findViewById(R.id.itemBadge)
    val mutedView: TextView = itemView.findViewById(R.id.itemStatus)
    val unreadView: TextView = itemView.findViewById(R.id.disabledAccountAction)
}
