/*
 * RecyclerView adapter that lists user search results with an avatar, a name and an @username
 * line. The adapter's canManage flag and each user's privileged flag together pick the line's
 * suffix and whether the row is dimmed. Every row forwards its user to onClick. Holders get this
 * adapter as owner, which lets them read canManage.
 */
package app.chat2

import com.cysara.xiuliao.BuildConfig
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.UserSummary
import app.ui.ActionHandler
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import com.cysara.xiuliao.R

class UserSearchAdapter(
    var canManage: Boolean,
    val onClick: ActionHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Every row is rebound when a new result list is set.
    var users: List<UserSummary> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val binder = holder as ImageTextsViewHolder
        val item = users[position]
        // A null or blank display name falls back to the username.
        val label = item.displayName?.takeIf { it.isNotBlank() } ?: item.username
        // Absolute http(s) URLs pass through, and relative paths are joined to the API base
        // without a leading slash, so "/a.png" becomes base + "a.png". A null or blank URL stays
        // null, and Coil then shows the fallback icon.
        val avatar = item.avatarUrl?.takeIf { it.isNotBlank() }
            ?.let { if (it.startsWith("http")) it else BuildConfig.API_BASE_URL + it.trimStart('/') }
        Coil.imageLoader(binder.avatar.context).enqueue(
            ImageRequest.Builder(binder.avatar.context).apply {
                data(avatar)
                target(binder.avatar)
                scale(Scale.FILL)
                placeholder(android.R.drawable.ic_menu_myplaces)
                error(android.R.drawable.ic_menu_myplaces)
                fallback(android.R.drawable.ic_menu_myplaces)
            }.build()
        )
        binder.titleView.text = label
        // A row is active when the adapter may manage users or the user is privileged; canManage
        // is read through the holder's owner, which is this adapter.
        val enabled = binder.owner.canManage || item.privileged
        // The privileged check comes first, so a privileged user gets the privileged suffix even
        // when canManage is true.
        binder.detailView.text = if (item.privileged) {
            "@${item.username} · 特权用户"
        } else if (binder.owner.canManage) {
            "@${item.username}"
        } else {
            "@${item.username} · 不可添加"
        }
        // Inactive rows are only dimmed to 55% opacity; the click listener below is still set on
        // them.
        binder.itemView.alpha = if (enabled) 1f else 0.55f
        binder.itemView.setOnClickListener { onClick(item) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.file_info_cell, parent, false
        )
        // Passing this makes holder.owner refer back to this adapter for the canManage check.
        return ImageTextsViewHolder(this, view)
    }
}
