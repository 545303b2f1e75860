package app.chat2

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionHandler
import com.cysara.xiuliao.R

/**
 * A forward-target row (ItemAdapter kind 0, layout item_contact). [isSelected] answers whether a room id
 * is selected; [toggleListener] is told (roomId, checked) when the row is tapped (ClickDispatcher 2).
 */
class ForwardTargetViewHolder(
    itemView: View,
    val isSelected: ActionHandler,
    val toggleListener: RealtimeEventHandler,
) : RecyclerView.ViewHolder(itemView) {
    /** The room name. */
    val nameText: TextView = itemView.findViewById(R.id.forwardTargetName)
    val checkBox: CheckBox = itemView.findViewById(R.id.forwardTargetCheck)
    /** The initial shown on a tinted circle when there is no avatar image. */
    val initialView: TextView = itemView.findViewById(R.id.forwardTargetInitial)
    val avatarView: ImageView = itemView.findViewById(R.id.forwardTargetAvatar)
}
