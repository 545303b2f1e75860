package app.chat2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.xiuliao.R

/** A user-search row: avatar, name and "@username" detail line, bound by [owner]. */
class ImageTextsViewHolder(val owner: UserSearchAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val avatar: ImageView = view.findViewById(R.id.avatar)
    val titleView: TextView = view.findViewById(R.id.titleView)
    val detailView: TextView = view.findViewById(R.id.detailView)
}
