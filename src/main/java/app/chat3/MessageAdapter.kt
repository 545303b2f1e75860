/*
 * Adapts a list of ChatMessage values to RecyclerView rows, binding each message's sender, quote,
 * body, media, voice, contact card, red packet, send state and receipt onto one
 * RichMessageViewHolder layout. onBindViewHolder first resets every reused view, then applies the
 * parts the message type needs, so state from a recycled row cannot leak into the next. The list
 * is changed only through the mutator methods at the end, and each one sends the matching notify
 * call. Those methods match messages by event id. replaceMessage also fills mediaMessages, which
 * binding reads to keep showing a locally stored copy of media after the event id changes. Audio
 * URLs are handed to VoiceCache when messages arrive, so voice clips load before they are played.
 */
package app.chat3

import com.cysara.xiuliao.BuildConfig
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatActionHandler
import app.chat.model.ChatMessage
import app.chat.model.isMaskedIdentity
import app.chat2.ChatUiFunction
import app.listeners.ClickHandler
import app.media.MediaCache
import app.media.VoiceCache
import coil.dispose
import coil.imageLoader
import coil.request.ImageRequest
import com.cysara.xiuliao.R

/**
 * Every ChatActionHandler passed in is stored, and the viewholder handlers are forwarded to each
 * holder in onCreateViewHolder. memberNameForMessage is called once per bind, and its result is
 * cast to String? so it can override the sender's display name.
 */
class MessageAdapter(
    appContext: Context,
    val userId: String?,
    val userName: String?,
    val onReply: ChatActionHandler,
    val onQuotedClick: ChatActionHandler,
    val onRetry: ChatActionHandler,
    val onCopy: ChatActionHandler,
    val onForward: ChatActionHandler,
    val onDelete: ChatActionHandler,
    val onContact: ChatActionHandler,
    val onRedPacket: ChatActionHandler,
    val onSenderClick: ChatActionHandler,
    val onMentionUser: ChatActionHandler,
    val onMentionAvatar: ChatActionHandler,
    val memberNameForMessage: ChatUiFunction,
) : RecyclerView.Adapter<RichMessageViewHolder>() {
    /**
     * Backing list in display order. Every mutator below finds rows here by event id and sends the
     * matching notify call, so positions stay in step with the RecyclerView.
     */
    val messages = ArrayList<ChatMessage>()
    val downloadingUrls = LinkedHashSet<String>()

    companion object {
        // Returns true only for content, file and android.resource scheme strings; a null URL
        // returns false. replaceMessage uses this to decide whether media is still stored on the
        // device.
        fun isLocalUri(url: String?): Boolean {
            return url?.startsWith("content://") == true
                || url?.startsWith("file://") == true
                || url?.startsWith("android.resource://") == true
        }

        // Any path starting with "http", which also covers https, is returned unchanged. Otherwise
        // leading slashes are stripped and the rest is appended to BuildConfig.API_BASE_URL, so
        // "/media/a.jpg" and "media/a.jpg" resolve to the same URL.
        fun resolveMediaUrl(path: String): String {
            // Already full URL
            if (path.startsWith("http")) return path
            // Relative path: strip leading slashes and prepend the media server base
            val cleanPath = path.trimStart('/')
            return BuildConfig.API_BASE_URL + cleanPath
        }
    }

    /**
     * Set from outside; when false no sender name, initial or avatar is shown on any row.
     */
    var showSenderName = false
    /**
     * Names are stored without the leading "@". Only regex matches whose name is in this set get
     * mention styling and a MentionSpan.
     */
    var mentionNames: Set<String> = emptySet()
    /**
     * Keyed by the replacement event id that replaceMessage assigns, and holds the message as it
     * was before. onBindViewHolder reads it as realMsg to take media URLs and album images from
     * it.
     */
    val mediaMessages = LinkedHashMap<String?, ChatMessage>()
    /** The row flashed after a jump to it (highlightMessage). */
    var highlightedEventId: String? = null

    private val context: Context

    init {
        this.context = appContext
        // Stable ids let RecyclerView keep the same holder for an item across
        // notifyDataSetChanged, which matters because a holder can own a playing voice player.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Uses the event id's hash when one exists. Rows without an id fall back to the object's
     * identity hash, which stays the same only while the same instance is in the list.
     */
    override fun getItemId(position: Int): Long {
        val message = messages[position]
        val eventId = message.eventId
        if (eventId != null) return eventId.hashCode().toLong()
        return System.identityHashCode(message).toLong()
    }

    override fun onBindViewHolder(holder: RichMessageViewHolder, position: Int) {
        val message = messages[position]
        // A local-media copy kept across an event id change, used for the media preview
        val realMsg = mediaMessages[message.eventId] ?: message
        // A sender matching either the user id or the user name counts as the current user, and
        // that choice drives bubble side, receipts and call wording.
        val isFromMe = message.sender == userId || message.sender == userName

        // Show sender name only if: (1) in a group (2) not from me
        val showSender = showSenderName && !isFromMe && message.msgtype != "m.notice"

        // The name is trimmed, and a blank name falls back to the id parsed from the sender. A
        // non-null member name from memberNameForMessage then replaces both.
        var senderDisplayName = message.senderName
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: RichMessageViewHolder.parseSenderId(message.sender)?.takeIf { it.isNotBlank() }

        val memberName = memberNameForMessage.invoke(message) as String?
        if (memberName != null) {
            senderDisplayName = memberName
        }
        // Names for which isMaskedIdentity is true are hidden, as are blank ones, so the name view
        // goes GONE even when showSender is true.
        val visibleName =
            if (senderDisplayName.isNullOrBlank() || senderDisplayName.isMaskedIdentity()) null else senderDisplayName

        val senderNameView = holder.senderNameView
        senderNameView.text = visibleName
        senderNameView.visibility = if (showSender && !senderNameView.text.isNullOrBlank()) View.VISIBLE else View.GONE

        val senderAvatarView = holder.avatarView
        // Cancel any image request still bound to this view
        senderAvatarView.dispose()

        val senderInitialView = holder.senderInitialView
        senderInitialView.visibility = if (showSender) View.VISIBLE else View.GONE

        // Unlike visibleName, this uses the raw sender name with no trimming or member override.
        // An empty string falls through to "?" via firstOrNull, so "alice" gives "A" and "" gives
        // "?".
        val fallbackName: String = message.senderName
            ?: RichMessageViewHolder.parseSenderId(message.sender)
            ?: "?"

        val initialChar = fallbackName.firstOrNull()?.let { it.uppercase() } ?: "?"
        senderInitialView.text = initialChar

        var senderAvatarUrl = message.senderAvatarUrl
        // A blank avatar URL is treated the same as none, which hides the avatar view and leaves
        // only the initial.
        if (senderAvatarUrl != null && senderAvatarUrl.isBlank()) {
            senderAvatarUrl = null
        }
        senderAvatarView.visibility = if (showSender && senderAvatarUrl != null) View.VISIBLE else View.GONE

        if (showSender && senderAvatarUrl != null) {
            val resolvedAvatarUrl = RichMessageViewHolder.resolveMediaUrl(senderAvatarUrl)
            val imageLoader = senderAvatarView.context.imageLoader

            val avatarRequestBuilder = ImageRequest.Builder(senderAvatarView.context)
            avatarRequestBuilder.data(resolvedAvatarUrl)
            avatarRequestBuilder.target(senderAvatarView)
            avatarRequestBuilder.crossfade(true)

            imageLoader.enqueue(avatarRequestBuilder.build())
        }

        val senderClick = View.OnClickListener { onSenderClick(message) }
        // Listeners are cleared when the sender is hidden, so a recycled row from a group chat
        // does not keep opening a sender.
        senderInitialView.setOnClickListener(if (showSender) senderClick else null)
        senderAvatarView.setOnClickListener(if (showSender) senderClick else null)

        // A long press on the sender inserts an @mention of them.
        val longClickListener = if (showSender) View.OnLongClickListener { onMentionAvatar(message); true } else null
        senderInitialView.setOnLongClickListener(longClickListener)
        senderAvatarView.setOnLongClickListener(longClickListener)

        val thumbnailIcon: ImageView = holder.thumbnailIcon
        // Resets the thumbnail to a blank, visible, FIT_CENTER state. The media branch further
        // down then sets it up again or hides it for albums.
        thumbnailIcon.dispose()
        // Tags the thumbnail with this bind's event id, so it can be matched against the message
        // it was bound for.
        thumbnailIcon.tag = message.eventId
        thumbnailIcon.setImageDrawable(null)
        thumbnailIcon.setBackgroundColor(0)
        thumbnailIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        thumbnailIcon.visibility = View.VISIBLE

        val mediaGrid = holder.mediaGrid
        mediaGrid.removeAllViews()
        mediaGrid.visibility = View.GONE

        // Reset media container background/clip
        val mediaContainer: View = holder.mediaContainer
        mediaContainer.setBackgroundColor(0)
        mediaContainer.clipToOutline = false

        // Restores the 240 by 180 size used for ordinary videos, because a round-video row may
        // have resized this container earlier.
        holder.resizeMediaContainer(240, 180)
        mediaContainer.setOnClickListener(null)
        val durationView = holder.durationView
        durationView.visibility = View.GONE
        durationView.tag = null
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        val voiceDurationView = holder.voiceDurationView
        voiceDurationView.setOnClickListener(null)
        // The player is kept only when the holder is rebound to the message it is already playing,
        // so a rebind of that row does not stop the audio.
        if (holder.playingEventId != message.eventId) {
            holder.releasePlayer()
        }
        val replyToEventId = message.replyToEventId
        val quotedMessageView: View = holder.quotedMessageView
        quotedMessageView.visibility = if (!replyToEventId.isNullOrBlank()) View.VISIBLE else View.GONE
        val itemView: View = holder.itemView
        val density = itemView.resources.displayMetrics.density
        val bubbleLayout: View = holder.bubbleLayout
        if (!message.replyToEventId.isNullOrBlank()) {
            // The quote text comes first from the reply fields carried on the message, then from
            // the quoted message if it is still in the list, then from a fallback label.
            val quoted = messages.firstOrNull { it.eventId == message.replyToEventId }
            val quoteSenderName = message.replyToSenderName?.takeIf { it.isNotBlank() }
                ?: quoted?.senderName?.takeIf { it.isNotBlank() }
                ?: RichMessageViewHolder.parseSenderId(message.replyToSender)
                ?: "原消息"
            val quoteMsgtype = message.replyToMsgtype ?: quoted?.msgtype
            // A duration of zero or less counts as unknown, so the quoted message's duration is
            // tried next. If both are unknown, the voice quote shows 0:00.
            val quoteDuration = message.replyToDurationSeconds.takeIf { it > 0L }
                ?: quoted?.durationSeconds?.takeIf { it > 0L }
            // Widens the bubble to 220dp so the quote header fits. The else branch resets it to 0
            // for recycled rows.
            bubbleLayout.minimumWidth = (220 * density).toInt()
            holder.quoteSenderView.text = quoteSenderName
            val quoteBody: String
            // Audio quotes, and quotes whose body is one of the voice placeholders, are drawn as a
            // play glyph and a waveform with a duration. For 75 seconds that is 75/60 = 1 and
            // 75%60 = 15, giving "1:15".
            if (quoteMsgtype != "m.audio" && message.replyToBody !in setOf("语音", "[语音]")) {
                quoteBody = message.replyToBody?.takeIf { it.isNotBlank() }
                    ?: quoted?.body?.takeIf { it.isNotBlank() }
                    ?: when (quoteMsgtype) {
                        "m.file" -> "[文件]"
                        "m.album" -> "[相册]"
                        "m.image", "m.gif" -> "[图片]"
                        "m.video" -> "[视频]"
                        "m.contact" -> "[名片]"
                        "m.red_packet" -> "[红包]"
                        else -> "[消息]"
                    }
            } else {
                val seconds = quoteDuration ?: 0L
                quoteBody = "▶  ▂▅▃▆▂  " + String.format("%d:%02d", seconds / 60, seconds % 60)
            }
            holder.quotedBodyView.text = quoteBody
            quotedMessageView.setOnClickListener { onQuotedClick(message.replyToEventId!!) }
        } else {
            bubbleLayout.minimumWidth = 0
            quotedMessageView.setOnClickListener(null)
        }

        val msgtype = message.msgtype
        var bodyText: CharSequence
        // Call rows build a two-line body: a label for the video or voice type, then either a
        // status line or the call length.
        if (msgtype == "m.call") {
            val callLabel = if (message.callType == "video") "▣  视频通话" else "☎  语音通话"
            val callDetail: String
            // A status line is shown only when no duration was recorded and the call was not hung
            // up. A hangup with zero duration falls into the duration branch and shows "00:00".
            if (message.durationSeconds <= 0L && message.callStatus != "hangup") {
                callDetail = when (message.callStatus) {
                    "rejected" -> if (isFromMe) "对方已拒接" else "已拒接"
                    "busy" -> "对方忙线"
                    "no_answer" -> if (isFromMe) "未接听" else "未接来电"
                    "cancelled" -> if (isFromMe) "已取消" else "对方已取消"
                    "connect_failed" -> "连接失败"
                    else -> "通话已结束"
                }
            } else {
                // Example: 3725 seconds gives hours 1, minutes 2 and seconds 5, formatted
                // "1:02:05". 65 seconds has zero hours and uses the short form "01:05".
                val hours = message.durationSeconds / 3600L
                val minutes = message.durationSeconds % 3600L / 60L
                val seconds = message.durationSeconds % 60L
                val time = if (hours > 0)
                    String.format("%d:%02d:%02d", hours, minutes, seconds)
                else
                    String.format("%02d:%02d", minutes, seconds)
                callDetail = "通话时长 $time"
            }
            bodyText = "$callLabel\n$callDetail"
        } else {
            // Contact text is left empty because the contact card shows those details. The
            // visibility rule below also hides the body for contacts.
            bodyText = if (msgtype == "m.contact") "" else message.body ?: ""
        }

        // Highlight @mentions of known members in text messages
        if (message.msgtype == "m.text") {
            val spannable = SpannableString(bodyText)
            val mentionColor = itemView.context.getColor(if (isFromMe) R.color.chat_mention_mine else R.color.chat_mention_other)
            // A match is "@" followed by letters, digits or _ * . -. For "@Alice hi" the match
            // range is 0..5, so the spans cover 0 to 6 and "Alice" is looked up in mentionNames.
            for (result in Regex("@[\\p{L}\\p{N}_*.-]+").findAll(bodyText)) {
                val mentionName = result.value.drop(1)
                if (mentionNames.contains(mentionName)) {
                    val start = result.range.first
                    val end = result.range.last + 1
                    spannable.setSpan(ForegroundColorSpan(mentionColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(MentionSpan(mentionName, this), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            bodyText = spannable
        }

        val messageView = holder.bodyView
        messageView.text = bodyText
        // LinkMovementMethod is needed for the MentionSpan clicks to reach their handler. It is
        // removed for other types so plain rows do not take touch events for link handling.
        messageView.movementMethod = if (message.msgtype == "m.text") LinkMovementMethod.getInstance() else null
        messageView.setOnClickListener(
            if (message.msgtype == "m.contact") View.OnClickListener { onContact(message) } else null
        )

        val timestampView = holder.timestampView
        timestampView.visibility = View.VISIBLE

        val retryButton: View = holder.retryButton
        // The retry area shows for any local state, sending or failed, but it is clickable only
        // when the state is "failed". While sending it shows progress instead.
        retryButton.visibility = if (message.localState != null) View.VISIBLE else View.GONE
        val failed = message.localState == "failed"
        val localStateView = holder.localStateView
        localStateView.text = if (failed) "⚠ 发送失败，点击重试" else "正在发送…"
        localStateView.setTextColor(itemView.context.getColor(if (failed) R.color.chat_error else R.color.chat_receipt_sent))
        holder.sendingProgress.visibility = if (failed) View.GONE else View.VISIBLE
        retryButton.isClickable = failed
        retryButton.isFocusable = failed
        retryButton.setOnClickListener(if (failed) View.OnClickListener { onRetry(message) } else null)

        val isAlbum = message.msgtype == "m.album"
        // Album URLs come from realMsg so local copies still display. Blank image URLs are
        // dropped, and when none remain the single mediaUrl is used, if it is not blank.
        val albumUrls: List<String> = (realMsg.images ?: emptyList())
            .mapNotNull { it.mediaUrl?.takeIf { url -> url.isNotBlank() } }
            .ifEmpty { listOfNotNull(realMsg.mediaUrl?.takeIf { it.isNotBlank() }) }

        // An album counts as visual media only when at least one URL was found. Without one it
        // falls back to a text-only row.
        val isVisualMedia = message.msgtype == "m.image" || message.msgtype == "m.gif"
            || message.msgtype == "m.video" || (isAlbum && albumUrls.isNotEmpty())
        val isAudio = message.msgtype == "m.audio" && !message.mediaUrl.isNullOrBlank()
        val isContact = message.msgtype == "m.contact"
        val isRedPacket = message.msgtype == "m.red_packet"

        // Even a visual type stays hidden without a usable URL. This check is also what makes
        // albumUrls.first() below reachable only when the list is non-empty.
        mediaContainer.visibility =
            if (isVisualMedia && (!message.mediaUrl.isNullOrBlank() || albumUrls.isNotEmpty())) View.VISIBLE else View.GONE
        val voiceContainer: View = holder.voiceContainer
        voiceContainer.visibility = if (isAudio) View.VISIBLE else View.GONE
        val contactCard: View = holder.cardContainer
        contactCard.visibility = if (isContact) View.VISIBLE else View.GONE
        val redPacketView: View = holder.redPacketContainer
        redPacketView.visibility = if (isRedPacket) View.VISIBLE else View.GONE

        // Hide placeholder bodies that only repeat the media kind
        val body = message.body
        // The body text is hidden for contacts, red packets and blank bodies. It is also hidden
        // when it only repeats a placeholder such as the image or voice labels listed here.
        messageView.visibility = if (!isContact && !isRedPacket && !body.isNullOrBlank()
            && !(isVisualMedia && body in listOf("照片", "图片", "视频", "相册"))
            && !(isAudio && body == "语音")
        ) View.VISIBLE else View.GONE

        val contactAvatarView = holder.contactAvatarView
        contactAvatarView.dispose()
        if (isContact) {
            // With no display name or username the card falls back to a generic member label,
            // whose first character becomes the initial.
            val contactName = message.contactDisplayName ?: message.contactUsername ?: "会员"
            holder.contactNameView.text = contactName
            holder.contactIdView.text = "用户 ID：" + (message.contactUserId ?: "")
            holder.contactInitialView.text = contactName.firstOrNull()?.let { it.uppercase() } ?: "?"
            val contactAvatarUrl = message.contactAvatarUrl
            contactAvatarView.visibility = if (!contactAvatarUrl.isNullOrBlank()) View.VISIBLE else View.GONE
            if (!contactAvatarUrl.isNullOrBlank()) {
                val resolvedContactUrl = RichMessageViewHolder.resolveMediaUrl(contactAvatarUrl)
                val imageLoader = contactAvatarView.context.imageLoader
                val contactRequestBuilder = ImageRequest.Builder(contactAvatarView.context)
                contactRequestBuilder.data(resolvedContactUrl)
                contactRequestBuilder.target(contactAvatarView)
                contactRequestBuilder.crossfade(true)
                imageLoader.enqueue(contactRequestBuilder.build())
            }
            contactCard.setOnClickListener { onContact(message) }
        } else {
            contactCard.setOnClickListener(null)
        }

        if (isRedPacket) {
            val exclusiveName = message.exclusiveName?.takeIf { it.isNotBlank() }
            // A greeting that is missing or blank is taken from the body with the red packet
            // prefixes removed. If that is also blank, a default wish is shown.
            val greeting = message.greeting?.takeIf { it.isNotBlank() }
                ?: message.body?.removePrefix("[专属红包]")?.removePrefix("[红包]")?.trim()
                ?: ""
            holder.redPacketTitleView.text = if (exclusiveName != null) "专属红包" else "红包"
            val wish = if (greeting.isBlank()) "恭喜发财，大吉大利" else greeting
            // Exclusive packets prefix the wish with the recipient, for example "发给 Bob ·
            // 恭喜发财，大吉大利".
            holder.redPacketNoteView.text = if (exclusiveName != null) "发给 $exclusiveName · $wish" else wish
            redPacketView.setOnClickListener { onRedPacket(message) }
        } else {
            redPacketView.setOnClickListener(null)
        }

        var playLabel = "▶"
        if (mediaContainer.visibility == View.VISIBLE) {
            // Albums use the grid and hide the single thumbnail. bindMediaGrid gets realMsg so it
            // sees the kept local image list.
            if (isAlbum) {
                thumbnailIcon.visibility = View.GONE
                mediaGrid.visibility = View.VISIBLE
                holder.bindMediaGrid(realMsg, albumUrls)
            } else {
                thumbnailIcon.visibility = View.VISIBLE
                mediaGrid.visibility = View.GONE
                // realMsg's URL is preferred so a kept local file is shown after the id changes.
                // albumUrls.first() is reached only when both URLs are null, and the visibility
                // check above ensures a URL exists in that case.
                val mediaUrl = RichMessageViewHolder.resolveMediaUrl(realMsg.mediaUrl ?: message.mediaUrl ?: albumUrls.first())
                // Videos, not images or GIFs, go through holder.loadMedia with an optional
                // thumbnail and get a size chosen by the round flag.
                if (message.msgtype != "m.image" && message.msgtype != "m.gif") {
                    if (message.roundVideo) {
                        mediaContainer.setBackgroundResource(R.drawable.bg_round_video)
                        mediaContainer.clipToOutline = true
                        thumbnailIcon.scaleType = ImageView.ScaleType.CENTER_CROP
                        holder.resizeMediaContainer(220, 220)
                    } else {
                        mediaContainer.clipToOutline = false
                        thumbnailIcon.scaleType = ImageView.ScaleType.FIT_CENTER
                        holder.resizeMediaContainer(240, 180)
                    }
                    thumbnailIcon.setBackgroundColor(itemView.context.getColor(R.color.chat_message_text))
                    durationView.visibility = View.VISIBLE
                    // Remote videos that are not cached yet show a download mark
                    durationView.text =
                        if (mediaUrl.startsWith("http") && MediaCache.getCachedFile(itemView.context, mediaUrl) == null) "↓"
                        else "▶"
                    val thumbnailUrl = message.thumbnailUrl
                        ?.takeIf { it.isNotBlank() }
                        ?.let { RichMessageViewHolder.resolveMediaUrl(it) }
                    holder.loadMedia(thumbnailIcon, mediaUrl, message.eventId, thumbnailUrl)
                } else {
                    val imageLoader = thumbnailIcon.context.imageLoader
                    val imageRequestBuilder = ImageRequest.Builder(thumbnailIcon.context)
                    imageRequestBuilder.data(mediaUrl)
                    imageRequestBuilder.target(thumbnailIcon)
                    imageRequestBuilder.crossfade(true)
                    imageRequestBuilder.placeholder(android.R.drawable.ic_menu_gallery)
                    imageRequestBuilder.error(android.R.drawable.ic_menu_report_image)
                    imageLoader.enqueue(imageRequestBuilder.build())
                }
                // The click handler receives the resolved URL, the holder and this adapter. It is
                // set after the long-press for images, which the shared menu later leaves alone.
                mediaContainer.setOnClickListener(ClickHandler(4, message, holder, mediaUrl, this))
                if (message.msgtype == "m.image" || message.msgtype == "m.gif") {
                    mediaContainer.setOnLongClickListener { holder.showMessageMenu(mediaUrl, message); true }
                }
            }
        } else {
            // No visual media on this row, so any thumbnail load still in flight is cancelled.
            thumbnailIcon.dispose()
        }

        if (isAudio) {
            // isAudio already checked that mediaUrl is not blank, so the non-null assertion holds
            // here.
            val audioUrl = RichMessageViewHolder.resolveMediaUrl(message.mediaUrl!!)
            // The label shows loading first, then playing; otherwise it stays "▶". Because the
            // player is released on rebind for other messages, only the message this holder is
            // playing shows "■".
            if (holder.isVoiceLoading) {
                playLabel = "…"
            } else if (holder.player?.isPlaying == true) {
                playLabel = "■"
            }
            voiceDurationView.text = playLabel
            holder.waveformView.setMessageSeed(message.eventId)
            voiceDurationView.setOnClickListener { holder.toggleVoice(message, audioUrl) }
        } else {
            voiceDurationView.setOnClickListener(null)
        }

        timestampView.text = ChatUtils.formatTime(message.timestamp)

        val receiptView = holder.receiptView
        if (isFromMe) {
            val isRead = message.receiptStatus == "read"
            receiptView.visibility = View.VISIBLE
            // Only the current user's messages show a receipt. "read" selects the read icon and
            // tint, and any other status shows the sent state.
            receiptView.setImageResource(if (isRead) R.drawable.ic_receipt_read else R.drawable.ic_receipt_sent)
            receiptView.imageTintList =
                ColorStateList.valueOf(itemView.context.getColor(if (isRead) R.color.chat_receipt_read else R.color.chat_receipt_sent))
        } else {
            receiptView.visibility = View.GONE
        }

        val bubbleParams = bubbleLayout.layoutParams as FrameLayout.LayoutParams
        bubbleParams.gravity = if (isFromMe) Gravity.END else Gravity.START
        // The 44dp start margin leaves room for the avatar or initial when the sender is shown.
        bubbleParams.marginStart = if (showSender) (44 * density).toInt() else 0
        bubbleLayout.layoutParams = bubbleParams

        // Bare media and red packets without a quote are drawn without a bubble
        val replyMissing = message.replyToEventId.isNullOrBlank()
        // Bare single images and videos with no visible caption and no quote, and red packets with
        // no quote, lose the bubble background. Albums always keep it.
        val transparentBubble =
            (isVisualMedia && !isAlbum && messageView.visibility == View.GONE && replyMissing)
                || (isRedPacket && replyMissing)
        bubbleLayout.setBackgroundResource(
            if (transparentBubble) android.R.color.transparent else if (isFromMe) R.drawable.bg_bubble_out else R.drawable.bg_bubble_in
        )
        // Only rows that are transparent and have no visible text drop padding and elevation.
        // Others get 5dp padding and an elevation of one density unit.
        val flatBubble = transparentBubble && messageView.visibility == View.GONE
        val bubblePadding = if (flatBubble) 0 else (5 * density).toInt()
        bubbleLayout.setPadding(bubblePadding, bubblePadding, bubblePadding, bubblePadding)
        bubbleLayout.elevation = if (flatBubble) 0f else density
        messageView.setTextColor(itemView.context.getColor(R.color.chat_message_text))

        // Notices are centred system lines. Every long-press is removed and all other parts are
        // hidden. The early return skips the message long-press menu and the highlight step below.
        if (message.msgtype == "m.notice") {
            for (view in listOf(
                holder.bubbleLayout, messageView, holder.mediaContainer, holder.voiceContainer,
                contactCard, redPacketView, holder.quotedMessageView, holder.itemView
            )) {
                view.setOnLongClickListener(null)
            }
            quotedMessageView.visibility = View.GONE
            retryButton.visibility = View.GONE
            mediaContainer.visibility = View.GONE
            voiceContainer.visibility = View.GONE
            receiptView.visibility = View.GONE
            timestampView.visibility = View.GONE
            messageView.visibility = View.VISIBLE
            messageView.gravity = Gravity.CENTER
            messageView.textSize = 13f
            messageView.setTextColor(itemView.context.getColor(R.color.chat_notice_text))
            val noticeParams = bubbleLayout.layoutParams as FrameLayout.LayoutParams
            noticeParams.gravity = Gravity.CENTER_HORIZONTAL
            bubbleLayout.layoutParams = noticeParams
            bubbleLayout.setBackgroundColor(0)
            val horizontalPadding = (12 * density).toInt()
            val verticalPadding = (5 * density).toInt()
            bubbleLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            bubbleLayout.elevation = 0f
            return
        }
        messageView.gravity = Gravity.START
        messageView.textSize = 16f
        // One listener opens the message actions from any part of the row, so long-pressing the
        // bubble, body, quote or card gives the same menu.
        val messageLongClick = View.OnLongClickListener { holder.showMessageActions(message); true }
        bubbleLayout.setOnLongClickListener(messageLongClick)
        messageView.setOnLongClickListener(messageLongClick)
        // Single images and GIFs keep their own menu, which can also save the picture.
        if (message.msgtype != "m.image" && message.msgtype != "m.gif") mediaContainer.setOnLongClickListener(messageLongClick)
        voiceContainer.setOnLongClickListener(messageLongClick)
        contactCard.setOnLongClickListener(messageLongClick)
        redPacketView.setOnLongClickListener(messageLongClick)
        quotedMessageView.setOnLongClickListener(messageLongClick)
        itemView.setOnLongClickListener(messageLongClick)
        // The tint is removed after 1200ms only if the same event is still the highlighted one, so
        // a newer highlight set in the meantime is not cleared.
        if (message.eventId == highlightedEventId) {
            itemView.setBackgroundColor(itemView.context.getColor(R.color.chat_highlight))
            itemView.postDelayed({
                if (highlightedEventId == message.eventId) {
                    highlightedEventId = null
                    itemView.setBackgroundColor(0)
                }
            }, 1200)
        } else {
            itemView.setBackgroundColor(0)
        }
    }

    /**
     * Each holder gets this adapter and the action handlers its own menus and controls call.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RichMessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false)
        return RichMessageViewHolder(
            this, view, onReply, onQuotedClick, onRetry, onCopy, onForward, onDelete, onContact, onRedPacket
        )
    }

    /**
     * Frees the player, image loads and grid children when a row leaves the screen, so they are
     * not kept on a holder that is not shown.
     */
    override fun onViewRecycled(holder: RichMessageViewHolder) {
        holder.releasePlayer()
        holder.thumbnailIcon.dispose()
        holder.mediaGrid.removeAllViews()
        holder.avatarView.dispose()
    }

    /**
     * Returns false, and changes nothing, when the id is blank or already in the list. Otherwise
     * it appends, starts caching any voice clip and notifies one insert at the end.
     */
    fun appendMessage(message: ChatMessage): Boolean {
        val eventId = message.eventId
        if (eventId.isNullOrBlank()) return false
        if (messages.any { it.eventId == message.eventId }) return false
        messages.add(message)
        prefetchMedia(listOf(message))
        notifyItemInserted(messages.size - 1)
        return true
    }

    /**
     * Replaces the row with a copy whose local state is "failed", which makes the retry area
     * clickable on the next bind. Unknown ids are ignored.
     */
    fun markFailed(eventId: String) {
        val index = messages.indexOfFirst { it.eventId == eventId }
        if (index < 0) return
        messages[index] = messages[index].copy(localState = "failed")
        notifyItemChanged(index)
    }

    /**
     * Sets the local state back to "sending", which shows the progress spinner and disables retry.
     * Unknown ids are ignored.
     */
    fun markSending(eventId: String) {
        val index = messages.indexOfFirst { it.eventId == eventId }
        if (index < 0) return
        messages[index] = messages[index].copy(localState = "sending")
        notifyItemChanged(index)
    }

    fun indexOfEvent(eventId: String): Int {
        return messages.indexOfFirst { it.eventId == eventId }
    }

    /** Briefly tints the row at index, after a jump to it. */
    fun highlightMessage(index: Int) {
        // An out-of-range index or a row with no event id returns early, leaving any earlier
        // highlight in place. Otherwise the rebind applies the tint.
        highlightedEventId = messages.getOrNull(index)?.eventId ?: return
        notifyItemChanged(index)
    }

    /**
     * Only audio messages with a non-blank URL are prefetched. URLs are resolved first and made
     * distinct, so each clip is requested once per call.
     */
    fun prefetchMedia(list: List<ChatMessage>) {
        list.asSequence()
            .filter { it.msgtype == "m.audio" }
            .mapNotNull { it.mediaUrl?.takeIf { url -> url.isNotBlank() } }
            .map { resolveMediaUrl(it) }
            .distinct()
            .forEach { VoiceCache.loadVoice(context, it, null) }
    }

    fun removeMessage(eventId: String) {
        val index = messages.indexOfFirst { it.eventId == eventId }
        if (index < 0) return
        messages.removeAt(index)
        notifyItemRemoved(index)
    }

    /**
     * Replaces the row found by the old id with a message that may carry a new id. Unknown ids are
     * ignored.
     */
    fun replaceMessage(eventId: String, message: ChatMessage) {
        val index = messages.indexOfFirst { it.eventId == eventId }
        if (index < 0) return
        val old = messages[index]
        // Keep showing locally stored media under the replacement's event id
        if (old.msgtype in setOf("m.image", "m.gif", "m.video", "m.album")
            && (isLocalUri(old.mediaUrl) || (old.images ?: emptyList()).any { isLocalUri(it.mediaUrl) })
        ) {
            mediaMessages[message.eventId] = old
        }
        // If the new id is already on another row, that row is removed first. For example, with
        // index 5 and the duplicate at 2, the removal shifts the target to 4, and a full refresh
        // follows because two positions changed.
        val duplicate = messages.indexOfFirst { it.eventId == message.eventId && it.eventId != eventId }
        if (duplicate >= 0) {
            messages.removeAt(duplicate)
            messages[if (duplicate < index) index - 1 else index] = message
            notifyDataSetChanged()
            return
        }
        messages[index] = message
        notifyItemChanged(index)
    }

    fun setMessages(data: List<ChatMessage>) {
        prefetchMedia(data)
        // Read receipts already shown are kept when the list is reloaded
        val readIds = messages.asSequence()
            .filter { it.receiptStatus == "read" }
            .map { it.eventId }
            .toSet()
        messages.clear()
        messages.addAll(data.map {
            if (readIds.contains(it.eventId) && it.receiptStatus != "read") it.copy(receiptStatus = "read") else it
        })
        notifyDataSetChanged()
    }
}
