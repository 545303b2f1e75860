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
class ContactViewHolder2(
    itemView: View,
    val itemClickListener: ActionHandler,
    val onItemLongClick: ItemLongClickHandler,
) : RecyclerView.ViewHolder(itemView) {

    val titleView: TextView = itemView.findViewById(R.id.itemTitle)
    val avatarView: ImageView = itemView.findViewById(R.id.itemAvatar)
    val subtitleView: TextView = itemView.findViewById(R.id.itemSubtitle)
    val timeView: TextView = itemView.findViewById(R.id.itemTime)
    val badgeView: TextView = itemView.findViewById(R.id.itemBadge)
    val statusView: TextView = itemView.findViewById(R.id.itemStatus)
    val actionView: TextView = itemView.findViewById(R.id.disabledAccountAction)
}
