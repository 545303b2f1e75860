/*
 * Lists one room's images or videos and opens the tapped item. onCreate reads the room and media
 * type from the intent, then starts RoomMediaLoader in a coroutine; openMedia is then called with
 * an item and optionally its TextView. Videos play from MediaCache when a cached copy exists;
 * otherwise a download is started and the TextView shows its progress. Images open a swipeable
 * preview built from `messages`. Anything else jumps to the item's event in the chat.
 */
package com.cysara.xiuliao

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat.model.RoomMediaItem
import app.chat2.ProgressTextUpdater
import app.chat2.RoomMediaLoader
import app.chat2.VideoDownloadCallback
import app.media.MediaCache
import app.remote.ChatRepository
import app.ui.handlers.ClickListener
import app.video.VideoPlayerIntents
import kotlinx.coroutines.launch
import app.intent.ChatIntents

class RoomMediaActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var roomId: String
    lateinit var mediaType: String
    val mediaTypes: Set<String> = setOf("images", "videos")
    var messages: List<RoomMediaItem> = emptyList()
    /**
     * Resolved URLs whose download openMedia has started. add() returns false for a URL already
     * here, so a second tap cannot start a duplicate download.
     */
    val downloadingUrls = mutableSetOf<String>()

    companion object {
        @JvmStatic
        fun resolveMediaUrl(url: String?): String? {
            // Null or blank input yields null, and openMedia then treats the item as having no
            // usable media.
            if (url.isNullOrBlank()) return null
            // Any "http" prefix, including "https", is treated as absolute and returned unchanged.
            if (url.startsWith("http")) return url
            val base = BuildConfig.API_BASE_URL
            // For "/media/a.mp4" the result is API_BASE_URL followed by "media/a.mp4". No slash is
            // inserted between the two parts.
            return base + url.trimStart('/')
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_media)
        repository = ChatRepository(this)
        roomId = intent.getStringExtra("room_id") ?: ""
        mediaType = intent.getStringExtra("media_type") ?: ""
        val title = intent.getStringExtra("title").orEmpty().ifBlank { "" }
        // The lateinit fields are assigned before this check, so they are initialized even when
        // the screen closes. No views are wired and no load starts in that case.
        if (roomId.isBlank() || mediaType.isBlank()) {
            finish()
            return
        }
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvRoomName).text = intent.getStringExtra("room_title").orEmpty()
        findViewById<View>(R.id.btnBack).setOnClickListener(ClickListener(14, this))
        findViewById<View>(R.id.snackbarContainer).setBackgroundColor(-15789031)
        // lifecycleScope cancels the load when the activity is destroyed.
        lifecycleScope.launch { RoomMediaLoader(this@RoomMediaActivity).load() }
    }

    fun openMedia(media: RoomMediaItem, tv: TextView?) {
        val isVideo = media.msgtype == "m.video"
        // The screen's media type can force the video path even when the item's msgtype is not
        // "m.video".
        if (isVideo || mediaType == "videos") {
            val resolved = resolveMediaUrl(media.mediaUrl)
            if (resolved == null) return
            val label = media.body ?: media.fileName ?: ""
            val cached = MediaCache.getCachedFile(this, resolved)
            if (cached != null) {
                val uri = Uri.fromFile(cached).toString()
                startActivity(VideoPlayerIntents.newIntent(this, uri, label, false, resolved))
            } else if (downloadingUrls.add(resolved)) {
                tv?.tag = resolved
                val origSize = tv?.textSize
                tv?.text = "0%"; tv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                MediaCache.download(this, resolved,
                    ProgressTextUpdater(tv, resolved, 0), VideoDownloadCallback(this, resolved, tv, origSize, label)
                )
            }
            return
        }
        if (mediaType == "images" || media.msgtype == "m.image" || media.msgtype == "m.gif") {
            // Video items and items without a URL are excluded from the gallery. For messages
            // [image A, video V, image B], tapping B gives images [A, B] and index 1.
            val images = messages.filter { it.msgtype != "m.video" && !it.mediaUrl.isNullOrBlank() }
                .mapNotNull { item -> resolveMediaUrl(item.mediaUrl) }
            val currentImage = resolveMediaUrl(media.mediaUrl)
            // indexOf returns -1 when the tapped URL is not in the list, so the preview then opens
            // at the first image.
            val initialIndex = images.indexOf(currentImage).coerceAtLeast(0)
            if (images.isNotEmpty()) {
                startActivity(
                    Intent(this, ImagePreviewActivity::class.java)
                        .putStringArrayListExtra("image_urls", ArrayList(images))
                        .putExtra("image_index", initialIndex)
                        .putExtra("image_url", images.getOrNull(initialIndex))
                )
                return
            }
        }
        // This is reached for non-video items when no image list could be built, including when
        // `messages` is still empty.
        startActivity(
            ChatIntents.chatIntent(this, roomId,
                intent.getStringExtra("room_title").orEmpty(), 0, null).putExtra("jump_event_id", media.eventId)
        )
    }
}
