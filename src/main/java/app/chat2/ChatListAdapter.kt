/*
 * Drives three different lists from one adapter, with the constructor that ran fixing mode: a room
 * file list (0), a square media grid with thumbnails (1) and a friend request list (2). The fields
 * data and listener are typed Any and cast differently per mode. In mode 2, data holds the accept
 * handler and listener holds the mutable friend list, the reverse of modes 0 and 1. getItemCount,
 * onCreateViewHolder and onBindViewHolder all branch on mode and cast, so the fields must match
 * the mode.
 */
package app.chat2

import com.cysara.xiuliao.BuildConfig
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.Friend
import app.chat.model.RoomMediaItem
import app.chat3.FriendRequestViewHolder
import app.media.MediaCache
import app.ui.ActionHandler
import coil.Coil
import coil.request.ImageRequest
import com.cysara.xiuliao.R

class ChatListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    val mode: Int
    /**
     * Holds the list of RoomMediaItem in modes 0 and 1, and the ActionHandler in mode 2.
     */
    val data: Any
    val listener: Any

    /**
     * Mode 2 starts with an empty friend list. Rows are added through items.
     */
    constructor(onAccept: ActionHandler) : super() {
        mode = 2
        data = onAccept
        this.listener = ArrayList<Friend>()
    }

    /**
     * This overload differs from the next one only by its handler type, which decides between mode
     * 1 and mode 0.
     */
    constructor(items: List<RoomMediaItem>, onClick: RealtimeEventHandler) : super() {
        mode = 1
        data = items
        this.listener = onClick
    }

    constructor(items: List<RoomMediaItem>, onClick: ActionHandler) : super() {
        mode = 0
        data = items
        this.listener = onClick
    }

    /** Mode 2's request rows, filled by FriendRequestsActivity.loadFriendRequests. */
    @Suppress("UNCHECKED_CAST")
    val items: ArrayList<Friend> get() = listener as ArrayList<Friend>

    /**
     * Mode 2 counts the friend list held in listener, not data.
     */
    override fun getItemCount(): Int {
        return when (mode) {
            0 -> (data as List<*>).size
            1 -> (data as List<*>).size
            else -> (listener as ArrayList<*>).size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            0 -> {
                val holder = holder as ItemViewHolder
                val item = (data as List<*>)[position] as RoomMediaItem
                val onItemClick = this.listener as ActionHandler
                // Every file row hides the preview and shows the type label.
                holder.previewView.setVisibility(View.GONE)
                holder.typeText.setVisibility(View.VISIBLE)
                holder.typeText.setText(if (item.msgtype == "m.audio") "" else "")
                var senderName = item.senderName
                // The sender falls back from senderName to sender and then to the empty string.
                if (senderName == null) senderName = item.sender ?: ""
                holder.senderText.setText(senderName)
                var fileName = item.fileName
                // The displayed file name falls back to the message body.
                if (fileName == null) fileName = item.body ?: ""
                holder.fileNameText.setText(fileName)
                holder.detailText.setText("")
                holder.itemView.setOnClickListener(ClickDispatcher(1, onItemClick, item))
            }
            1 -> {
                val holder = holder as IconTextViewHolder
                val item = (data as List<*>)[position] as RoomMediaItem
                val onClick = this.listener as RealtimeEventHandler
                // The tag is cleared because it is set only for videos. A recycled cell would
                // otherwise keep an earlier video's URL.
                holder.tvTitle.setTag(null)
                holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f)
                // Once laid out, the cell's height follows its width.
                holder.itemView.post { holder.itemView.layoutParams.height = holder.itemView.width; holder.itemView.requestLayout() }
                val thumbnailUrl = item.thumbnailUrl
                val mediaUrl = item.mediaUrl
                // Picks the image to show. A non-blank thumbnailUrl wins, then a non-blank
                // mediaUrl for anything that is not a video. A video without a thumbnail gets null
                // and falls through to the video branch below.
                val thumbUrl = if (!thumbnailUrl.isNullOrBlank()) thumbnailUrl
                               else if (mediaUrl != null && item.msgtype != "m.video" && !mediaUrl.isBlank()) mediaUrl
                               else null
                // Relative paths are resolved against the media server
                val finalUrl = if (thumbUrl != null) if (thumbUrl.startsWith("http")) thumbUrl else BuildConfig.API_BASE_URL + thumbUrl.trimStart('/')
                else null
                val imageView = holder.ivIcon
                if (finalUrl != null) {
                    Coil.imageLoader(imageView.getContext()).enqueue(
                        ImageRequest.Builder(imageView.getContext()).data(finalUrl).target(imageView).build()
                    )
                } else if (item.msgtype == "m.video") {
                    // The placeholder is set first, so it stays visible if no thumbnail is found.
                    imageView.setImageResource(android.R.drawable.ic_menu_gallery)
                    val rawVideoUrl = item.mediaUrl
                    // The video URL is resolved in the same way as thumbUrl: absolute URLs are
                    // kept and relative ones are joined to API_BASE_URL without their leading
                    // slash.
                    val videoUrl = if (rawVideoUrl != null) if (rawVideoUrl.startsWith("http")) rawVideoUrl else BuildConfig.API_BASE_URL + rawVideoUrl.trimStart('/')
                                   else null
                    if (videoUrl != null) {
                        imageView.setTag(videoUrl)
                        // Tries a cached thumbnail file first. Failing that, a thumbnail is
                        // generated only if the video file itself is cached. With neither, the
                        // placeholder remains.
                        val file = MediaCache.getCachedThumbnail(holder.itemView.getContext(), videoUrl)
                        if (file != null) {
                            Coil.imageLoader(imageView.getContext()).enqueue(
                                ImageRequest.Builder(imageView.getContext()).data(file).target(imageView).build()
                            )
                        } else {
                            if (MediaCache.getCachedFile(holder.itemView.getContext(), videoUrl) != null) {
                                // A null thumbnail from the callback leaves the placeholder in
                                // place.
                                MediaCache.loadThumbnail(holder.itemView.getContext(), videoUrl) { thumb -> if (thumb != null) Coil.imageLoader(imageView.getContext()).enqueue(ImageRequest.Builder(imageView.getContext()).data(thumb).target(imageView).build()) }
                            }
                        }
                    }
                }
                val tvTitle = holder.tvTitle
                val isVideo = item.msgtype == "m.video"
                // Visibility is set on every bind because recycled cells may have shown a video
                // before.
                tvTitle.setVisibility(if (isVideo) View.VISIBLE else View.GONE)
                if (item.msgtype == "m.video") {
                    val videoUrl = item.mediaUrl
                    val fullUrl = if (videoUrl != null) if (videoUrl.startsWith("http")) videoUrl else BuildConfig.API_BASE_URL + videoUrl.trimStart('/') else null
                    // The label depends on whether the video file is already in the media cache.
                    val text = if (fullUrl != null && MediaCache.getCachedFile(holder.itemView.getContext(), fullUrl) != null) "" else ""
                    holder.tvTitle.setText(text)
                }
                val itemView = holder.itemView
                // The handler receives the item and the title view, so it can change the label.
                itemView.setOnClickListener { onClick.invoke(item, holder.tvTitle) }
                return
            }
            else -> {
                val holder = holder as FriendRequestViewHolder
                // Mode 2 reads its rows from listener.
                val item = (this.listener as ArrayList<*>)[position] as Friend
                // The display name falls back to the username.
                holder.tvName.setText(item.displayName ?: item.username)
                // The public user id is preferred, with userId as the fallback.
                holder.tvId.setText("" + (item.publicUserId ?: item.userId).toString())
                // Accept clicks go through ClickDispatcher code 10 with the holder and the friend.
                holder.acceptButton.setOnClickListener(ClickDispatcher(10, holder, item))
            }
        }
    }

    /**
     * The layout is chosen by mode alone, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (mode) {
            0 -> ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.room_file_list_item, parent, false)
            )
            1 -> IconTextViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vert_icon_text_item, parent, false)
            )
            else -> {
                val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item, parent, false)
                // Each request holder gets the accept handler kept in data.
                return FriendRequestViewHolder(view, data as ActionHandler)
            }
        }
    }
}
