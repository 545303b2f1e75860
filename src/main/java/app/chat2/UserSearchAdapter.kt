package app.chat2

import com.cysara.xiuliao.BuildConfig
import android.view.LayoutInflater
import android.view.ViewGroup
import app.adapter.HashCombiner
import app.chat.model.UserSummary
import app.imaging.ImageLoaders
import app.imaging.request.ImageRequestBuilder
import app.recycler.BaseViewHolder
import app.recycler.RecyclerAdapterBase
import app.ui.ActionHandler
import com.cysara.xiuliao.R

class UserSearchAdapter(
    var canManage: Boolean,
    val onClick: ActionHandler
) : RecyclerAdapterBase() {
    var users: List<UserSummary> = emptyList()

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val binder = holder as ImageTextsViewHolder
        val item = users[position]
        val label = item.displayName?.takeIf { it.isNotBlank() } ?: item.username
        val avatar = item.avatarUrl?.takeIf { it.isNotBlank() }
            ?.let { if (it.startsWith("http")) it else HashCombiner.concat(BuildConfig.API_BASE_URL, it.trimStart('/')) }
        ImageLoaders.get(binder.avatar.context).enqueue(
            ImageRequestBuilder(binder.avatar.context).apply {
                data(avatar)
                target(binder.avatar)
                centerCrop()
                placeholder(android.R.drawable.ic_menu_myplaces)
                error(android.R.drawable.ic_menu_myplaces)
                fallback(android.R.drawable.ic_menu_myplaces)
            }.build()
        )
        binder.titleView.text = label
        val enabled = binder.owner.canManage || item.privileged
        binder.detailView.text = if (item.privileged) {
            HashCombiner.concat("@", item.username, " · 特权用户")
        } else if (binder.owner.canManage) {
            HashCombiner.concat("@", item.username)
        } else {
            HashCombiner.concat("@", item.username, " · 不可添加")
        }
        binder.itemView.alpha = if (enabled) 1f else 0.55f
        binder.itemView.setOnClickListener(
            MemberClickListener(6, binder.owner, item)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.file_info_cell, parent, false
        )
        return ImageTextsViewHolder(this, view)
    }
}
