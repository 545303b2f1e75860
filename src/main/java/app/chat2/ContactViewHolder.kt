package app.chat2

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionHandler
import com.cysara.xiuliao.R

/**
 * A forward-target row (ItemAdapter kind 0): initial or avatar, room name and a check box. sel
 * answers whether a room is selected; toggleListener reports a tap.
 */
class ContactViewHolder(
    itemView: View,
    val sel: ActionHandler,
    val toggleListener: RealtimeEventHandler,
) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.forwardAvatarText)
    val avatarView: ImageView = itemView.findViewById(R.id.forwardAvatarImage)
    val subt: TextView = itemView.findViewById(R.id.forwardName)
    val checkBox: CheckBox = itemView.findViewById(R.id.forwardCheck)
}
