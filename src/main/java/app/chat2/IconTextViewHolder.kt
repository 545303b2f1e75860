package app.chat2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.xiuliao.R

/**
 * Grid cell of ChatListAdapter mode 1 (room images and videos): a thumbnail and a label over it.
 */
class IconTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
    val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
}
