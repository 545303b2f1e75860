/*
 * Holds one chat message bubble's views, looked up once at construction, plus this row's voice
 * playback state. bindMediaGrid lays media URLs into a grid of up to nine cells, loading video
 * thumbnails through loadMedia and images straight through Coil; openMedia either opens local or
 * cached media at once or starts a download tracked in the adapter's downloadingUrls. Voice runs
 * toggleVoice, then VoiceCache.loadVoice, then startVoicePlayback, with playingEventId as the
 * token that decides whether a late result is still wanted; releasePlayer clears the player, the
 * token and the flags together. Each state change asks the adapter to rebind this row through
 * notifyItemChanged.
 */
package app.chat3

import android.app.AlertDialog
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.cysara.xiuliao.R
import com.cysara.xiuliao.ui.AudioWaveformView
import app.chat.ChatActionHandler
import app.chat.model.ChatMessage
import app.chat2.ClickDispatcher
import app.chat2.DialogClickHandler
import app.chat2.ProgressTextUpdater
import app.intent.ChatIntents
import app.media.MediaCache
import app.media.VoiceCache
import app.ui.handlers.DispatchRunnable
import java.io.File

/**
 * 消息列表项 ViewHolder
 *
 * 缓存消息气泡内的各个视图，负责图片/视频网格渲染、媒体的打开与下载，
 * 以及语音播放器的创建与释放。
 * 由 [MessageAdapter] 创建。
 */
class RichMessageViewHolder(
    val adapter: MessageAdapter,
    itemView: View,
    val onReply: ChatActionHandler,
    val onQuotedClick: ChatActionHandler,
    val onRetry: ChatActionHandler,
    val onCopy: ChatActionHandler,
    val onForward: ChatActionHandler,
    val onDelete: ChatActionHandler,
    val onContact: ChatActionHandler,
    val onRedPacket: ChatActionHandler
) : RecyclerView.ViewHolder(itemView) {

    // ---- View 引用（构造时通过 findViewById 缓存） ----
    val bubbleLayout: LinearLayout = itemView.findViewById(R.id.bubbleLayout)
    /**
     * Holds the view with id senderName.
     */
    val senderInitialView: TextView = itemView.findViewById(R.id.senderName)
    val avatarView: ImageView = itemView.findViewById(R.id.avatarView)
    /**
     * Holds the view with id timeText.
     */
    val senderNameView: TextView = itemView.findViewById(R.id.timeText)
    val bodyView: TextView = itemView.findViewById(R.id.textContent)
    val subtitleView: TextView = itemView.findViewById(R.id.subtitleView)
    val thumbnailIcon: ImageView = itemView.findViewById(R.id.thumbnailIcon)
    /** 媒体容器，尺寸随网格动态调整 */
    val mediaContainer: View = itemView.findViewById(R.id.mediaContainer)
    val playIconView: ImageView = itemView.findViewById(R.id.playIcon)
    /** 图片/视频 GridLayout */
    val mediaGrid: GridLayout = itemView.findViewById(R.id.mediaGrid)
    val durationView: TextView = itemView.findViewById(R.id.durationView)
    val voiceContainer: View = itemView.findViewById(R.id.voiceContainer)
    val voiceDurationView: TextView = itemView.findViewById(R.id.voiceDuration)
    val waveformView: AudioWaveformView = itemView.findViewById(R.id.waveformView)
    /**
     * Holds the view with id fileContainer.
     */
    val quotedMessageView: View = itemView.findViewById(R.id.fileContainer)
    val fileNameView: TextView = itemView.findViewById(R.id.fileName)
    /**
     * Holds the view with id fileSize.
     */
    val quotedBodyView: TextView = itemView.findViewById(R.id.fileSize)
    val linkContainer: View = itemView.findViewById(R.id.linkPreviewLayout)
    val linkTitleView: TextView = itemView.findViewById(R.id.linkTitle)
    val cardContainer: View = itemView.findViewById(R.id.cardLayout)
    val redPacketContainer: View = itemView.findViewById(R.id.redPacketLayout)
    val redPacketTitleView: TextView = itemView.findViewById(R.id.redPacketTitle)
    val redPacketIcon: ImageView = itemView.findViewById(R.id.redPacketIcon)
    val redPacketAmountView: TextView = itemView.findViewById(R.id.redPacketAmount)
    val redPacketNoteView: TextView = itemView.findViewById(R.id.redPacketNote)
    val quoteContainer: View = itemView.findViewById(R.id.quoteContainer)
    val quoteSenderView: TextView = itemView.findViewById(R.id.quoteSender)
    val quoteTextView: TextView = itemView.findViewById(R.id.quoteText)
    val contactNameView: TextView = itemView.findViewById(R.id.contactName)
    val contactIdView: TextView = itemView.findViewById(R.id.contactId)
    val contactInitialView: TextView = itemView.findViewById(R.id.contactInitial)
    val contactAvatarView: ImageView = itemView.findViewById(R.id.contactAvatar)
    val retryButton: View = itemView.findViewById(R.id.retryButton)
    val localStateView: TextView = itemView.findViewById(R.id.localStateText)
    val sendingProgress: ProgressBar = itemView.findViewById(R.id.sendingProgress)
    val receiptView: ImageView = itemView.findViewById(R.id.receiptIcon)
    val timestampView: TextView = itemView.findViewById(R.id.timestampText)

    // ---- 语音播放状态 ----
    var playingEventId: String? = null
    /**
     * At most one player per holder; it is null whenever releasePlayer has run and no new playback
     * has been started.
     */
    var player: MediaPlayer? = null
    /**
     * Becomes true only once the player has prepared and started, not while the file is still
     * loading.
     */
    var isPlaying: Boolean = false
    /** Set while the voice file is being fetched. */
    var isVoiceLoading: Boolean = false

    /**
     * Posts onto the main thread; progressRunnable is posted when playback starts and removed in
     * releasePlayer, so no post stays pending after the player is released.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val progressRunnable = DispatchRunnable(22, this)

    /**
     * 语音消息播放
     *
     * 仅当该消息仍是当前待播放的消息时，使用系统 MediaPlayer 异步准备播放。
     */
    fun startVoicePlayback(message: ChatMessage, file: File) {
        // Drops a file that arrives after the user stopped this message or moved to another one,
        // since both change playingEventId first.
        if (playingEventId != message.eventId) return
        val mp = MediaPlayer()
        // Stored before preparing, so releasePlayer can release the player even while prepareAsync
        // is still running.
        player = mp
        mp.setDataSource(file.absolutePath)
        mp.setOnPreparedListener {
            it.start()
            isPlaying = true
            mainHandler.post(progressRunnable)
            adapter.notifyItemChanged(bindingAdapterPosition)
        }
        mp.setOnCompletionListener {
            releasePlayer()
            // Puts the waveform back at the start once playback has finished.
            waveformView.setProgress(0f)
            adapter.notifyItemChanged(bindingAdapterPosition)
        }
        mp.setOnErrorListener { _, _, _ ->
            releasePlayer()
            adapter.notifyItemChanged(bindingAdapterPosition)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // Returns at once; playback begins only in the prepared listener above.
        mp.prepareAsync()
    }

    /**
     * 加载媒体缩略图
     *
     * 依次尝试 thumbnailUrl、本地文件；远程地址仅在已缓存时才提取缩略图。
     */
    fun loadMedia(iv: ImageView, url: String, mediaKey: String, thumbnailUrl: String?) {
        // 优先使用 thumbnailUrl 快速加载缩略图
        if (!thumbnailUrl.isNullOrBlank()) {
            // A thumbnail URL wins over every other source, and nothing below runs.
            iv.load(thumbnailUrl) {
                crossfade(true)
                placeholder(android.R.drawable.ic_menu_gallery)
                error(android.R.drawable.ic_media_play)
            }
            return
        }
        // The gallery placeholder stays if no source below succeeds.
        iv.setImageResource(android.R.drawable.ic_menu_gallery)
        // 快速路径：本地文件直接用 Coil 加载
        val localFile = MediaCache.getCachedThumbnail(iv.context, url)
        if (localFile != null) {
            iv.load(localFile) {
                crossfade(true)
            }
            return
        }
        // For a remote URL whose full file is not cached, the view keeps the placeholder and
        // loadThumbnail is never called; local and content URLs go on to extraction.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (MediaCache.getCachedFile(iv.context, url) == null) return
        }
        // The callback can arrive after the view has been rebound, which is why callers must set
        // iv.tag to mediaKey before calling, as bindMediaGrid does.
        MediaCache.loadThumbnail(iv.context, url) { thumb: File? ->
            // Only a view still showing this item takes the thumbnail.
            if (thumb != null && iv.tag == mediaKey) iv.load(thumb)
        }
    }

    companion object {
        /**
         * 非 http/https/content/file/android.resource 地址视为相对路径
         */
        fun resolveMediaUrl(url: String): String {
            // Any other scheme is treated as relative and resolved against the server. For
            // example, "media/a.png" becomes "<base>/media/a.png".
            return if (!url.startsWith("http://") && !url.startsWith("https://") &&
                !url.startsWith("content://") && !url.startsWith("file://") && !url.startsWith("android.resource://")
            ) {
                MessageAdapter.resolveMediaUrl(url) // 相对路径拼服务器地址
            } else url
        }

        /** 从 @名称:服务器 形式的 ID 中截取名称部分，其它形式原样返回 */
        fun parseSenderId(raw: String?): String? {
            // Null, empty and blank input all give null.
            if (raw.isNullOrBlank()) return null
            var id = raw
            if (id.startsWith("@") && id.contains(':')) {
                // For example "@name:host" becomes "name"; input without a leading "@" or without
                // a colon comes back unchanged.
                id = id.substring(1, id.indexOf(':'))
            }
            return id
        }
    }

    /**
     * 按 URL 列表在网格中渲染图片/视频
     *
     * 最多显示 9 格，列数根据数量选择（1 张 1 列，2 或 4 张 2 列，其余 3 列），
     * 超过 9 个时第 9 格替换为 +N 提示。
     */
    fun bindMediaGrid(message: ChatMessage, urls: List<String>) {
        val metrics = itemView.resources.displayMetrics
        val density = metrics.density
        // Entries are matched to urls by index; when this list is shorter, the later cells get no
        // mime type and no thumbnail.
        val images = message.images ?: emptyList()
        // An empty list still sizes the grid as one cell, but the loop then adds no cells.
        val n = urls.size.coerceAtLeast(1)
        val limit = n.coerceAtMost(9)
        // For example 3 or 5 items give 3 columns, 4 gives 2, and 12 is capped to 9 and gives 3.
        val columns = when (limit) {
            1 -> 1
            2, 4 -> 2
            else -> 3
        }
        mediaGrid.columnCount = columns
        // Rounds up: 5 items in 3 columns need 2 rows.
        val rows = (limit + columns - 1) / columns
        mediaGrid.rowCount = rows

        // 动态调整容器尺寸
        val mediaDp = 88
        val gapDp = 2
        // For 3 columns and 2 rows this gives 88*3+2*2 = 268 dp wide and 88*2+2 = 178 dp high.
        val w = mediaDp * columns + gapDp * (columns - 1)
        val h = mediaDp * rows + gapDp * (rows - 1)
        resizeMediaContainer(w, h)

        // Converted to pixels once. Each cell takes half the gap as its margin on every side, so
        // neighbouring cells end up a full gap apart.
        val cellSize = (mediaDp * density).toInt()
        val gap = (gapDp * density).toInt()
        // Cells are added to whatever mediaGrid already holds; nothing in this method removes
        // earlier children.
        for ((idx, rawUrl) in urls.take(9).withIndex()) {
            val resolved = resolveMediaUrl(rawUrl)
            val image = images.getOrNull(idx)
            val mime = image?.mimeType ?: ""
            // With no mime type, the URL suffix decides: "clip.mp4" counts as video.
            val isVideo = mime.startsWith("video/") || rawUrl.endsWith(".mp4") || rawUrl.endsWith(".mov") || rawUrl.endsWith("/video")

            val cell = FrameLayout(itemView.context)
            val lp = GridLayout.LayoutParams().apply {
                width = cellSize; height = cellSize
                // Places cells row by row: with 3 columns, index 4 goes to row 1, column 1.
                rowSpec = GridLayout.spec(idx / columns)
                columnSpec = GridLayout.spec(idx % columns)
                setMargins(gap / 2, gap / 2, gap / 2, gap / 2)
            }
            cell.layoutParams = lp

            val iv = ImageView(itemView.context)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // 视频优先使用 thumbnailUrl 作为缩略图
            val albumThumb = image?.thumbnailUrl
            val resolvedThumb = if (!albumThumb.isNullOrBlank()) resolveMediaUrl(albumThumb) else null
            if (isVideo) {
                // The tag must equal the key passed to loadMedia, or its async callback ignores
                // the thumbnail.
                iv.tag = resolved
                loadMedia(iv, resolved, resolved, resolvedThumb)
            } else {
                // 纯图直接用 Coil 加载
                iv.load(resolved) {
                    crossfade(true)
                    placeholder(android.R.drawable.ic_menu_gallery)
                    error(android.R.drawable.ic_menu_report_image)
                }
            }
            cell.addView(iv)

            if (isVideo) {
                cell.addView(TextView(itemView.context).apply {
                    // 远程地址未缓存时显示下载标记，否则显示播放标记
                    val needsDownload = resolved.startsWith("http") && MediaCache.getCachedFile(itemView.context, resolved) == null
                    text = if (needsDownload) "↓" else "▶"
                    gravity = android.view.Gravity.CENTER; setTextColor(Color.WHITE); textSize = 18f
                    setBackgroundResource(R.drawable.bg_video_thumb)
                    layoutParams = FrameLayout.LayoutParams((56 * density).toInt(), (56 * density).toInt(), android.view.Gravity.CENTER)
                })
            }

            cell.setOnClickListener(MediaClickListener(isVideo, this, resolved, message, cell, urls, images))
            // Only image cells get a long-press menu, and it is given the resolved URL.
            if (!isVideo) cell.setOnLongClickListener { showMessageMenu(resolved, message); true }

            mediaGrid.addView(cell)

            // Index 8 is the ninth cell. With more than 9 items, it is swapped for a "+N" overlay
            // in the same grid slot, because it reuses the cell's layout params. It counts the items
            // not shown, the swapped cell included: 12 URLs show "+4". The removed cell's click
            // listeners go with it.
            if (idx == 8 && n > 9) {
                val more = TextView(itemView.context).apply {
                    text = "+${n - 8}"; gravity = android.view.Gravity.CENTER
                    setTextColor(Color.WHITE); textSize = 18f; setBackgroundColor(0x88000000.toInt())
                    layoutParams = cell.layoutParams
                    setOnClickListener(ClickDispatcher(7, this@RichMessageViewHolder, urls))
                }
                mediaGrid.removeView(cell)
                mediaGrid.addView(more)
            }
        }
    }

    /**
     * 打开媒体文件（图片/视频）
     *
     * 非远程地址或已缓存的文件直接打开播放页，
     * 否则在进度视图上显示百分比并开始下载。
     *
     * @param url        媒体地址
     * @param title      显示标题
     * @param loadingView 进度文字视图
     */
    fun openMedia(url: String, title: String, roundVideo: Boolean, loadingView: TextView?) {
        // A tap on media that is already downloading does nothing, so no second download starts.
        if (url in adapter.downloadingUrls) return
        if (url.startsWith("http://") || url.startsWith("https://")) {
            val cached = MediaCache.getCachedFile(itemView.context, url)
            if (cached != null) {
                // A cached file opens from its local file URI, while the remote URL is still
                // passed as the last argument.
                itemView.context.startActivity(
                    ChatIntents.videoIntent(itemView.context, Uri.fromFile(cached).toString(), title, roundVideo, url)
                )
                return
            }
            loadingView?.tag = url
            // The old text size is kept so it can be handed to DownloadCallback along with the
            // view.
            val prevTextSize = loadingView?.textSize
            loadingView?.text = "0%"
            loadingView?.textSize = 18f
            // Added before the download begins, so the guard at the top of this method sees it at
            // once; nothing in this method removes it.
            adapter.downloadingUrls.add(url)
            MediaCache.download(itemView.context, url, ProgressTextUpdater(loadingView, url, 1), DownloadCallback(adapter, url, loadingView, prevTextSize, this, title, roundVideo))
            return
        }
        // Non-remote URLs are opened as they are, with no cache lookup or download.
        itemView.context.startActivity(
            ChatIntents.videoIntent(itemView.context, url, title, roundVideo, url)
        )
    }

    /** 释放播放器资源 */
    fun releasePlayer() {
        // Pending progress posts are removed first, so none runs against a released player.
        mainHandler.removeCallbacks(progressRunnable)
        // An error from release is swallowed, so the state reset below still happens.
        runCatching { player?.release() }
        player = null
        // Clearing the token makes any voice load still in flight get dropped by the check in
        // startVoicePlayback.
        playingEventId = null
        isPlaying = false
        isVoiceLoading = false
    }

    /** Play button of a voice message: stops it when it is the one playing, else fetches and plays it. */
    fun toggleVoice(message: ChatMessage, url: String) {
        // A tap on the message already loading or playing stops it instead.
        if (playingEventId == message.eventId) {
            releasePlayer()
            adapter.notifyItemChanged(bindingAdapterPosition)
            return
        }
        // Any other playback on this holder is stopped before the new one begins.
        releasePlayer()
        // Set before the load starts, so startVoicePlayback accepts the file for this message when
        // it arrives.
        playingEventId = message.eventId
        isVoiceLoading = true
        adapter.notifyItemChanged(bindingAdapterPosition)
        VoiceCache.loadVoice(itemView.context, url) { file: File? ->
            isVoiceLoading = false
            if (file == null) {
                // Cleared only if this message is still current, so a failure does not undo a
                // newer toggle.
                if (playingEventId == message.eventId) playingEventId = null
                Toast.makeText(itemView.context, "语音加载失败", Toast.LENGTH_SHORT).show()
            } else {
                startVoicePlayback(message, file)
            }
            // Rebinds on success and failure alike, so the loading state disappears either way.
            adapter.notifyItemChanged(bindingAdapterPosition)
        }
    }

    // ---- 混排图片布局 ----

    /** 动态调整 mediaContainer 的宽高（dp） */
    fun resizeMediaContainer(widthDp: Int, heightDp: Int) {
        // Converts dp to pixels: 268 dp at density 2 is 536 px.
        val density = itemView.resources.displayMetrics.density
        val lp = mediaContainer.layoutParams
        lp.width = (widthDp * density).toInt()
        lp.height = (heightDp * density).toInt()
        // Assigning the params back makes the view lay itself out again at the new size.
        mediaContainer.layoutParams = lp
    }

    /**
     * 显示媒体菜单（回复/保存图片/转发/删除）
     */
    fun showMessageMenu(url: String, msg: ChatMessage) {
        // The click handler gets the index of the chosen item, so the order of this array is what
        // it acts on.
        AlertDialog.Builder(itemView.context)
            .setItems(arrayOf("回复", "保存图片", "转发", "删除"), DialogClickHandler(this, msg, url))
            .show()
    }

    /**
     * 显示消息菜单（回复/复制/转发/删除）
     */
    fun showMessageActions(msg: ChatMessage) {
        // The array order must match the indexes in the when block below: 0 reply, 1 copy, 2
        // forward, 3 delete.
        AlertDialog.Builder(itemView.context)
            .setItems(arrayOf("回复", "复制", "转发", "删除")) { _, which ->
                when (which) {
                    0 -> onReply(msg)
                    1 -> onCopy(msg)
                    2 -> onForward(msg)
                    3 -> onDelete(msg)
                }
            }
            .show()
    }

}
