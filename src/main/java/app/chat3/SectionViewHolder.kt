package app.chat3

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.xiuliao.R

/**
 * 联系人组标题 ViewHolder
 *
 * 由 [ContactListAdapter] 使用。
 */
class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /** 分组标题 TextView */
    val titleView: TextView = itemView.findViewById(R.id.titleView)
}
