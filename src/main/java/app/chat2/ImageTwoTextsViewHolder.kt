package app.chat2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.xiuliao.R

/** A group-member row (layout item_group_member): avatar, name and role, bound by [owner]. */
class ImageTwoTextsViewHolder(val owner: MemberListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val thumbView: ImageView = view.findViewById(R.id.memberAvatar)
    val titleView: TextView = view.findViewById(R.id.memberName)
    val subtitleView: TextView = view.findViewById(R.id.memberRole)
}
