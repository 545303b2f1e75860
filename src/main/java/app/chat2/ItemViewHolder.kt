package app.chat2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.list.BaseViewHolder
import com.cysara.xiuliao.R

/**
 * Looks the row's five views up once per holder. The layout must contain every id, or the non-null
 * properties fail on creation.
 */
class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val primaryText: TextView = itemView.findViewById(R.id.primaryText)
    val secondaryText: TextView = itemView.findViewById(R.id.secondaryText)
    val detailText: TextView = itemView.findViewById(R.id.detailText)
    val timeText: TextView = itemView.findViewById(R.id.timeText)
    val avatar: ImageView = itemView.findViewById(R.id.avatar)
}
