/*
 * Shows a flat list of section headers and contact rows in a RecyclerView. getItemViewType maps
 * each item's subtype to view type 0 or 1, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder back by the item's subtype, so the type numbers and the casts
 * must stay in step. setItems swaps in a whole new list and redraws every row.
 */
package app.chat3

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.SidebarItem
import app.chat2.ClickDispatcher
import com.cysara.xiuliao.R

/**
 * 联系人列表 Adapter
 *
 * 管理 [items] 列表中的 Section 和 Contact 项，
 * Section 项显示标题行，Contact 项显示头像/名称/状态行。
 */
class ContactListAdapter(
    val onItemClick: (SidebarItem.Contact) -> Any?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows are read from this list by position; it is public, so any change made to it outside
     * setItems needs its own notify call before the list shows it.
     */
    val items = mutableListOf<SidebarItem>()

    override fun getItemCount() = items.size

    // 0：分组标题，1：联系人
    override fun getItemViewType(position: Int) = when (items[position]) {
        is SidebarItem.Section -> 0
        is SidebarItem.Contact -> 1
    }

    /**
     * Any view type other than 0 gets a contact row, and the contact holder is handed the click
     * callback.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_section_header, parent, false)
            SectionViewHolder(view)
        }
        else -> {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contact_row, parent, false)
            ContactViewHolder(view, onItemClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast below is only valid because getItemViewType picked the holder type from this
        // same item.
        when (val item = items[position]) {
            is SidebarItem.Section -> (holder as SectionViewHolder).titleView.text = item.title
            is SidebarItem.Contact -> {
                val vh = holder as ContactViewHolder
                val ctx = vh.itemView.context
                // avatarColor is used as a color resource id and resolved through the row's
                // context.
                vh.avatarView.backgroundTintList = ColorStateList.valueOf(ctx.getColor(item.avatarColor))
                // Shows the name's first character, for example "A" for "Anna", or "?" when the
                // name is empty.
                vh.avatarView.text = item.name.firstOrNull()?.toString() ?: "?"
                vh.nameView.text = item.name
                vh.statusView.text = item.status
                // The listener is replaced on every bind, so a recycled row carries the item it
                // now shows and not an earlier one.
                vh.itemView.setOnClickListener(ClickDispatcher(8, vh, item))
            }
        }
    }

    /**
     * 替换全部数据并刷新列表。
     */
    fun setItems(data: List<SidebarItem>) {
        items.clear()
        items.addAll(data)
        // Every row is rebound; nothing is diffed.
        notifyDataSetChanged()
    }
}
