package app.chat2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.xiuliao.R

/**
 * Looks the row's five views up once per holder (ChatListAdapter mode 0, room files). The layout must
 * contain every id, or the non-null properties fail on creation.
 */
class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val fileNameText: TextView = itemView.findViewById(R.id.primaryText)
    val senderText: TextView = itemView.findViewById(R.id.secondaryText)
    val detailText: TextView = itemView.findViewById(R.id.detailText)
    val typeText: TextView = itemView.findViewById(R.id.timeText)
    val previewView: ImageView = itemView.findViewById(R.id.avatar)
}
