/*
 * Drives one RecyclerView in one of three modes fixed by the constructor: selectable forward
 * targets, full-screen image previews, or the conversation list. Each constructor stores the mode
 * in kind and two untyped collaborators in primary and secondary. onCreateViewHolder and
 * onBindViewHolder both switch on kind and cast those fields, and each items entry, back to the
 * type that mode expects. Avatars in modes 0 and 2 load through Coil, and relative paths are
 * resolved against the API base URL. updateItems replaces the conversation list by merging with
 * the old entries by id, then re-sorts it and redraws it.
 */
package app.chat2

import com.cysara.xiuliao.BuildConfig
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.ConversationItem
import app.chat3.ConversationViewHolder
import app.chat3.ItemLongClickHandler
import app.chat3.ZoomImageView
import app.ui.ActionHandler
import coil.Coil
import coil.request.ImageRequest
import com.cysara.xiuliao.ImagePreviewActivity
import com.cysara.xiuliao.R

class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set once per instance: 0, 1 or any other value picks the branch in every override,
     * regardless of viewType.
     */
    val kind: Int
    /**
     * Untyped so one class can hold each mode's collaborators; a cast to the wrong type throws
     * ClassCastException at create or bind time.
     */
    val primary: Any?
    val secondary: Any?
    val items: MutableList<Any>

    /** Kind 0: selectable forward targets. */
    constructor(
        isSelected: ActionHandler,
        onToggle: RealtimeEventHandler,
    ) {
        kind = 0
        primary = isSelected
        secondary = onToggle
        items = mutableListOf()
    }

    /** Kind 1: image previews. */
    constructor(
        activity: ImagePreviewActivity,
        progressBar: ProgressBar,
        items: List<Any>,
    ) {
        kind = 1
        primary = activity
        secondary = progressBar
        // toMutableList copies, so later changes to the caller's list do not reach the adapter.
        this.items = items.toMutableList()
    }

    /** Kind 2: conversation list. */
    constructor(
        onItemClick: ActionHandler,
        onItemLongClick: ItemLongClickHandler,
    ) {
        kind = 2
        primary = onItemClick
        secondary = onItemLongClick
        // Starts empty; updateItems fills it.
        items = mutableListOf()
    }

    /**
     * Every branch returns items.size.
     */
    override fun getItemCount(): Int = when (kind) {
        0 -> items.size
        1 -> items.size
        else -> items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (kind) {
            0 -> {
                val targetHolder = holder as ForwardTargetViewHolder
                val target = items[position] as ForwardTarget
                targetHolder.nameText.text = target.name
                // The holder's isSelected handler is called with the room id and must return a
                // Boolean, so the checkbox shows the current selection after recycling.
                targetHolder.checkBox.isChecked = targetHolder.isSelected.invoke(target.roomId) as Boolean
                val itemView = targetHolder.itemView
                val color = itemView.context.getColor(target.avatarColor)
                targetHolder.initialView.backgroundTintList = ColorStateList.valueOf(color)
                targetHolder.initialView.text = target.name.firstOrNull()?.toString() ?: "?"
                // Null or blank URLs count as absent. Visibility is set both ways because a
                // recycled holder may still show an earlier avatar.
                val avatarUrl = target.avatarUrl?.takeIf { it.isNotBlank() }
                targetHolder.avatarView.visibility = if (avatarUrl != null) View.VISIBLE else View.GONE
                if (avatarUrl != null) {
                    // A value not starting with http (which also covers https) is treated as a
                    // server path: leading slashes are stripped and the base URL is prepended, so
                    // /u/a.png becomes base + u/a.png.
                    val resolved = if (!avatarUrl.startsWith("http")) BuildConfig.API_BASE_URL + avatarUrl.trimStart('/') else avatarUrl
                    Coil.imageLoader(targetHolder.avatarView.context).enqueue(
                        ImageRequest.Builder(targetHolder.avatarView.context).apply {
                            data(resolved)
                            target(targetHolder.avatarView)
                        }.build()
                    )
                }
                itemView.setOnClickListener(ClickDispatcher(2, targetHolder, target))
            }
            1 -> {
                val imageHolder = holder as ImageHolder
                val progressBar = secondary as ProgressBar
                // The single shared progress bar is shown again on every bind and is handed to
                // ImageLoadCallback along with the preview activity.
                progressBar.visibility = View.VISIBLE
                val data = items[position]
                Coil.imageLoader(imageHolder.image.context).enqueue(
                    ImageRequest.Builder(imageHolder.image.context).apply {
                        // The entry itself is the Coil request data, so each item must be
                        // something Coil can load.
                        data(data)
                        target(imageHolder.image)
                        listener(ImageLoadCallback(progressBar, primary as ImagePreviewActivity, progressBar, 0))
                    }.build()
                )
            }
            else -> {
                val vh = holder as ConversationViewHolder
                val item = items[position] as ConversationItem
                val itemView = vh.itemView
                val color = itemView.context.getColor(item.avatarColor)
                vh.initialView.backgroundTintList = ColorStateList.valueOf(color)
                // Rows other than the two sentinel ids use the name's first character, or ? when
                // the name has none.
                vh.initialView.text = if (item.id == "__archived_messages__" || item.id == "__archive_back__") "" else item.name.firstOrNull()?.toString() ?: "?"
                val avatarUrl = item.avatarUrl?.takeIf { it.isNotBlank() }
                vh.avatarView.visibility = if (avatarUrl != null) View.VISIBLE else View.GONE
                if (avatarUrl != null) {
                    val resolved = if (!avatarUrl.startsWith("http")) {
                        BuildConfig.API_BASE_URL + avatarUrl.trimStart('/')
                    } else avatarUrl
                    Coil.imageLoader(vh.avatarView.context).enqueue(
                        ImageRequest.Builder(vh.avatarView.context).apply {
                            data(resolved)
                            target(vh.avatarView)
                        }.build()
                    )
                }
                vh.nameView.text = if (item.pinned && item.id != "__archive_back__") "" + item.name else item.name
                vh.previewView.text = item.preview
                vh.timeView.text = item.time
                vh.mutedView.visibility = if (item.muted) View.VISIBLE else View.GONE
                // Counts above 99 are capped, so 150 shows 99+ and 42 shows 42; muted rows get the
                // muted badge color.
                if (item.unreadCount > 0) {
                    vh.unreadView.visibility = View.VISIBLE
                    vh.unreadView.text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString()
                    vh.unreadView.backgroundTintList = ColorStateList.valueOf(
                        itemView.context.getColor(if (item.muted) R.color.unread_badge_muted else R.color.unread_badge)
                    )
                } else {
                    vh.unreadView.visibility = View.GONE
                }
                itemView.setOnClickListener(ClickDispatcher(9, vh, item))
                // Returning true consumes the long press so no click follows it.
                itemView.setOnLongClickListener { vh.onItemLongClick(it, item); true }
            }
        }
    }

    /**
     * Picks the holder by kind, not viewType, so every row in one adapter uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (kind) {
        0 -> {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
            ForwardTargetViewHolder(v, primary as ActionHandler, secondary as RealtimeEventHandler)
        }
        1 -> {
            val iv = ZoomImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Each page's click goes to ImagePreviewCloseClick with the preview activity.
                setOnClickListener(ImagePreviewCloseClick(primary as ImagePreviewActivity, 2))
            }
            ImageHolder(iv)
        }
        else -> {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)
            ConversationViewHolder(v, primary as ActionHandler, secondary as ItemLongClickHandler)
        }
    }

    /**
     * An incoming entry replaces its old counterpart unless both share an id and the old
     * lastMessageTs is newer. For example, old ts 200 and incoming ts 150 keeps the old entry's
     * other fields but takes the incoming name, avatar, pinned, muted, archived and other listed
     * flags. Incoming entries with ts 0 or below always win.
     */
    fun updateItems(data: List<ConversationItem>) {
        val list = items
        // Indexes the old entries by id before clearing; non-conversation entries are skipped, and
        // with duplicate ids the later one wins.
        val previousById = LinkedHashMap<String, ConversationItem>(maxOf(list.size, 16)).apply {
            list.filterIsInstance<ConversationItem>().forEach { put(it.id, it) }
        }
        // Old entries whose id is not in data are dropped.
        list.clear()
        // Pinned rows come first, then newest lastMessageTs; Kotlin's sort is stable, so ties keep
        // the order from data.
        list.addAll(
            data.map { incoming ->
                val previous = previousById[incoming.id]
                if (
                    previous == null ||
                    incoming.lastMessageTs <= 0L ||
                    previous.lastMessageTs <= incoming.lastMessageTs
                ) {
                    incoming
                } else {
                    previous.copy(
                        name = incoming.name,
                        avatarColor = incoming.avatarColor,
                        avatarUrl = incoming.avatarUrl,
                        isGroup = incoming.isGroup,
                        pinned = incoming.pinned,
                        muted = incoming.muted,
                        archived = incoming.archived,
                        accountCancelled = incoming.accountCancelled,
                    )
                }
            }
                .sortedWith(compareByDescending<ConversationItem> { it.pinned }.thenByDescending { it.lastMessageTs })
        )
        // The whole list is redrawn because no per-item change is tracked.
        notifyDataSetChanged()
    }
}
