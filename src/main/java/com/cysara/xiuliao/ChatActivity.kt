/*
 * Runs one chat room screen. It binds the views and routes clicks, launcher results and background
 * work to small helper objects picked by an integer kind (ChatActionListener,
 * ChatActivityCallbacks, ChatActivityRunnable and others). It keeps the room, list, composer and
 * recording state in public fields that those helpers read and write. Message loads run as
 * lifecycleScope coroutines, each handed a newly incremented loadGeneration. Sending media first
 * appends a local echo whose id starts with "local-" and then launches the send. Live events
 * arrive only between onStart and onStop, and the draft is saved 600 ms after typing stops and
 * again on every pause.
 */
package com.cysara.xiuliao

import com.tougee.recorderview.SlidePanelView
import android.Manifest
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatActionHandler
import app.chat.model.AlbumImage
import app.chat.model.ChatMessage
import app.chat.model.GifFavorite
import app.chat.model.PinnedMessageItem
import app.chat.model.RoomProfile
import app.chat.model.RoomProfileMember
import app.chat.model.SendMessageRequest
import app.chat.model.SendMessageResponse
import app.chat.model.UserSummary
import app.chat.model.isMaskedIdentity
import app.chat2.ChatActionListener
import app.chat2.ChatActivityCallbacks
import app.chat2.ChatActivityRunnable
import app.chat2.ChatClickListener
import app.chat2.ChatEditorActionListener
import app.chat2.GifListLoader
import app.chat2.ChatMessagesLoader
import app.chat2.ChatMuteStateLoader
import app.chat2.ChatUiFunction
import app.chat2.ClickDispatcher
import app.chat2.DialogClickDispatcher
import app.chat2.DraftRestorer
import app.chat2.MediaRecorderFactory
import app.chat2.MediaUploader
import app.chat2.RealtimeEventHandler
import app.chat2.SendMessageCoroutine
import app.chat2.generateThumbnail
import app.chat2.loadChatHistory
import app.chat2.loadChatRoom
import app.chat2.loadHistoryMessages
import app.chat2.loadMediaAttachments
import app.chat2.loadPinnedMessages
import app.chat2.markRoomRead
import app.chat3.MediaAttachmentAdapter
import app.chat3.MessageAdapter
import app.intent.ChatIntents
import app.media.MediaPreparer
import app.realtime.MessageEventDispatcher
import app.remote.ChatRepository
import coil.load
import com.cysara.xiuliao.ui.AudioWaveformView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.UUID

/**
 * One room: its messages (cached first page, history paging, live updates), the composer with
 * reply and @mentions, the pinned bar, the emoji/GIF panel, the attachment sheet and recording.
 * Opened with [ChatIntents.chatIntent].
 */
class ChatActivity : AppCompatActivity() {

    /**
     * Intent extra keys read in onCreate; EXTRA_ROOM_ID is required, and the others may be missing
     * and fall back to 0, null or an empty title.
     */
    companion object {
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_UNREAD_COUNT = "unread_count"
        const val EXTRA_FIRST_UNREAD_EVENT_ID = "first_unread_event_id"
        const val EXTRA_JUMP_EVENT_ID = "jump_event_id"

        /**
         * The 24 fixed emoji of the emoji tab, one grid cell each; tapping one goes to
         * ChatClickListener kind 1 with the emoji as its text.
         */
        private val EMOJIS = listOf(
            "😀", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😭", "😡", "👍", "👎",
            "👏", "🙏", "💪", "🎉", "❤️", "💔", "🌹", "🔥", "😴", "😱", "🤝", "👌",
        )
    }

    /**
     * Created in onCreate only after the room id check passes, so onPause tests isInitialized
     * before touching the views.
     */
    lateinit var repository: ChatRepository
    /**
     * Empty until onCreate reads the extra; a blank value ends the activity before anything else
     * is set up.
     */
    var roomId: String = ""
    lateinit var adapter: MessageAdapter
    lateinit var mediaAttachmentAdapter: MediaAttachmentAdapter

    // ---- views ----
    lateinit var chatTitleText: TextView
    lateinit var chatMemberCountText: TextView
    lateinit var chatProfileImage: ImageView
    lateinit var chatProfileButton: View
    lateinit var pinnedMessagesBar: TextView
    /**
     * Cancelled when updatePinnedBar finds no pin to show, and in onDestroy.
     */
    var pinnedMessagesAnimator: ObjectAnimator? = null
    var systemTip: View? = null
    lateinit var messageRecyclerView: RecyclerView
    lateinit var messageSkeleton: ProgressBar
    lateinit var latestMessagesButton: TextView
    lateinit var replyPreview: View
    lateinit var replyPreviewText: TextView
    lateinit var messageInput: EditText
    lateinit var sendButton: View
    lateinit var redPacketButton: View
    lateinit var recordButton: ImageButton
    lateinit var recordingPanel: View
    lateinit var recordTime: TextView
    var recordingWaveform: AudioWaveformView? = null
    lateinit var emojiPanel: View
    lateinit var emojiGrid: GridLayout
    lateinit var attachmentSheet: View
    lateinit var attachmentTitle: TextView
    lateinit var attachmentComposerBar: View
    lateinit var attachmentCaptionInput: EditText
    lateinit var sendSelectedAttachmentButton: View
    lateinit var attachmentSendBadge: TextView
    lateinit var videoRecordingOverlay: View
    lateinit var videoPreview: PreviewView
    lateinit var videoRecordTime: TextView
    lateinit var videoRecordHint: TextView

    // ---- room state ----
    var roomSettings: RoomProfile? = null
    var isGroup = false
    var isMuted = false
    var privileged = false
    /**
     * startCall does nothing while this is null.
     */
    var calleeId: Long? = null
    val roomInfoEnabled: Boolean get() = isGroup
    val mentionsEnabled: Boolean get() = isGroup
    val canDeleteForEveryone: Boolean get() = privileged
    var gifs: List<GifFavorite> = emptyList()
    var pinnedMessages: List<PinnedMessageItem> = emptyList()
    /**
     * Index of the pin shown in the bar; a value outside pinnedMessages hides the bar because
     * getOrNull returns null.
     */
    var pinnedIndex = 0
    /**
     * When this is set on return to the screen, onResume clears it and reloads messages once.
     */
    var redPacketLaunched = false

    // ---- message list state ----
    var loadGeneration = 0
    var clearHistoryGeneration = 0
    /**
     * Set by onPause when the activity is finishing, and by onDestroy.
     */
    var leaving = false
    var messagesLoaded = false
    var membersLoaded = false
    var hasOlderMessages = false
    var hasNewerMessages = false
    /**
     * Set before an older page is requested, so scrolling near the top cannot start a second
     * request at the same time.
     */
    var isLoadingHistory = false
    var isLoadingLive = false
    var isBrowsingHistory = false
    var isJumping = false
    var pendingScrollToBottom = false
    /** A sync reloads the list only once it shows the newest page and the user is at its end. */
    val skipReload: Boolean get() = !messagesLoaded || isBrowsingHistory || !isAtBottom()
    var scrollTarget = 0
    var unreadCount = 0
    var firstUnreadEventId: String? = null
    /**
     * Starts as the first unread event the opener passed in.
     */
    var unreadAnchor: String? = null
    /**
     * Newest event id already sent to markRoomRead; resetUnread skips a repeat of the same id.
     */
    var pendingReadEventId: String? = null
    var isReadPaused = false
    /**
     * Shown on the latest-messages button as a count; scrollToBottom and resetUnread zero it.
     */
    var newMessageCount = 0
    /**
     * While this is non-null, the latest-messages button stays visible.
     */
    var pendingEventId: String? = null
    var jumpEventId: String? = null
    var lastRecipientScroll = false
    var forceMention = false
    val isFirstLoad: Boolean get() = !messagesLoaded
    /** A room's latest unread mention becomes the target of the latest-messages button. */
    var mentionEventId: String? = null
        set(value) {
            field = value
            // Setting the mention to null leaves pendingEventId unchanged.
            if (value != null) pendingEventId = value
        }

    // ---- composer state ----
    var replyTarget: ChatMessage? = null
    /**
     * Position in messageInput where the '@' that opened the member picker was typed, or -1.
     */
    var mentionStart = -1
    /**
     * Stops a second '@' from launching another picker while one is open.
     */
    var isMentionPickerOpen = false
    var pendingDraft: String? = null
    /** The draft last saved; starts empty so an untouched input saves nothing. */
    var lastSavedDraft: String? = ""
    var emojiPanelRequested = false
    var suppressEmojiHide = false
    var editingImageUri: Uri? = null
    var isEditingImage = false
    var cameraPhotoUri: Uri? = null

    // ---- recording state ----
    var mediaRecorder: MediaRecorder? = null
    /**
     * Output file of the running voice clip; stopVoiceRecording either sends it or deletes it.
     */
    var voiceFile: File? = null
    var isVoiceRecordingActive = false
    /**
     * Start time in milliseconds. stopVoiceRecording measures the clip against it, and it is reset
     * to 0 when a clip or a video ends.
     */
    var recordStartTime = 0L
    val recordTimerHandler = Handler(Looper.getMainLooper())
    /**
     * Posted when a voice clip starts, and removed when it stops, when a video finishes and in
     * onDestroy.
     */
    val recordTicker = app.ui.handlers.DispatchRunnable(20, this)
    /**
     * Read by the record button's touch listener on ACTION_UP to end a video started by a long
     * press.
     */
    var recordLongPressed = false
    var isVideoMode = false
    var canStartVideoRecording = true
    var isVideoRecording = false
    var audioRecordView: SlidePanelView? = null
    /**
     * When true, onVideoRecordFinished deletes the recorded file instead of sending it.
     */
    var videoRecordCancelled = false
    var pendingRecordAfterPermission = false
    var activeVideoRecording: Recording? = null
    var cameraProvider: ProcessCameraProvider? = null

    /**
     * Runs the debounced draft save and the delayed emoji panel; onDestroy clears everything
     * queued on it.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks can cancel the save that is still pending before a
     * new one is posted.
     */
    private val draftSaver = ChatActivityRunnable(this, 10)
    private val realtimeHandler = RealtimeEventHandler(0, this)
    /**
     * Kept in a field so onStop removes the very listener that onStart added.
     */
    private val realtimeListener: (String, String) -> Unit = { type, data -> realtimeHandler(type, data) }

    // ---- launchers; their results go to ChatActivityCallbacks by kind ----
    val gifPickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { ChatActivityCallbacks(this, 0).onActivityResult(it) }
    /**
     * Every launcher here is registered while the activity is being constructed, as
     * registerForActivityResult requires before the activity starts. ChatActivityCallbacks kinds
     * 5, 7 and 8 serve the insets listener, the clear-history dialog and the call menu instead of
     * a launcher.
     */
    val pickMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest> =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { ChatActivityCallbacks(this, 1).onActivityResult(it) }
    val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ChatActivityCallbacks(this, 2).onActivityResult(it) }
    val audioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ChatActivityCallbacks(this, 3).onActivityResult(it) }
    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { ChatActivityCallbacks(this, 4).onActivityResult(it) }
    val cameraAndAudioPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { ChatActivityCallbacks(this, 6).onActivityResult(it) }
    val mentionPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { ChatActivityCallbacks(this, 9).onActivityResult(it) }
    val imageEditorLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { ChatActivityCallbacks(this, 10).onActivityResult(it) }
    val takePictureLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ChatActivityCallbacks(this, 8).onActivityResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // orEmpty turns a missing extra into an empty string, so it falls into the blank check
        // below.
        roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        // Finishing here, before setContentView, leaves every lateinit view and the repository
        // unset. onPause and onDestroy are still called and must not touch them.
        if (roomId.isBlank()) {
            finish()
            return
        }
        setContentView(R.layout.activity_chat)
        repository = ChatRepository(this)
        // Missing extras give 0 unread and no first unread event.
        unreadCount = intent.getIntExtra(EXTRA_UNREAD_COUNT, 0)
        firstUnreadEventId = intent.getStringExtra(EXTRA_FIRST_UNREAD_EVENT_ID)
        unreadAnchor = firstUnreadEventId
        jumpEventId = intent.getStringExtra(EXTRA_JUMP_EVENT_ID)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        bindViews(title)
        // Window insets are handled by ChatActivityCallbacks kind 5.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.chatRoot), ChatActivityCallbacks(this, 5))

        // Row actions go to ChatActionHandler kinds 2 to 12 and to ChatUiFunction kind 2; the
        // adapter also gets the signed-in user's Matrix id and username.
        adapter = MessageAdapter(
            applicationContext,
            repository.sessionStore.getMatrixUserId(),
            repository.sessionStore.getUsername(),
            ChatActionHandler(2, this), ChatActionHandler(3, this), ChatActionHandler(4, this),
            ChatActionHandler(5, this), ChatActionHandler(6, this), ChatActionHandler(7, this),
            ChatActionHandler(8, this), ChatActionHandler(9, this), ChatActionHandler(10, this),
            ChatActionHandler(11, this), ChatActionHandler(12, this),
            ChatUiFunction(this, 2),
        )
        // stackFromEnd fills the list from the bottom, so a short conversation sits right above
        // the composer.
        messageRecyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messageRecyclerView.adapter = adapter
        messageRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Every scroll step updates read state and the latest button, and checks whether
                // to page in older messages.
                onMessageListScrolled()
            }
        })

        // At most 9 attachments can be picked. Selection count changes go to ChatUiFunction kind
        // 1, and the camera cell goes to openCamera.
        mediaAttachmentAdapter = MediaAttachmentAdapter(
            maxSelection = 9,
            onMediaClick = ChatUiFunction(this, 0),
            onSelectionCountChanged = ChatUiFunction(this, 1),
            onCameraClick = { openCamera() },
        )
        findViewById<RecyclerView>(R.id.attachmentList).apply {
            // Four thumbnails per row.
            layoutManager = GridLayoutManager(this@ChatActivity, 4)
            adapter = mediaAttachmentAdapter
        }

        // First page (cache, then network), room header, privileges, pins, GIFs and the draft.
        val generation = ++loadGeneration
        // The first load gets generation 1. Its flags equal those of reloadMessages(scrollToBottom
        // = true), except that the second flag is true, which reloadMessages never passes.
        lifecycleScope.launch { ChatMessagesLoader(this@ChatActivity, generation, true, true, false, true).load() }
        // These loads run side by side in lifecycleScope and are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { loadChatRoom(findViewById(R.id.chatCallButton)) }
        lifecycleScope.launch { ChatMuteStateLoader(this@ChatActivity).load() }
        lifecycleScope.launch { GifListLoader(this@ChatActivity).load() }
        lifecycleScope.launch { DraftRestorer(this@ChatActivity).restore() }
    }

    private fun bindViews(title: String) {
        chatTitleText = findViewById(R.id.chatTitleText)
        chatTitleText.text = title
        chatMemberCountText = findViewById(R.id.chatMemberCountText)
        chatProfileImage = findViewById(R.id.chatProfileImage)
        chatProfileButton = findViewById(R.id.chatProfileButton)
        pinnedMessagesBar = findViewById(R.id.pinnedMessagesBar)
        messageRecyclerView = findViewById(R.id.messageRecyclerView)
        messageSkeleton = findViewById(R.id.messageSkeleton)
        latestMessagesButton = findViewById(R.id.latestMessagesButton)
        replyPreview = findViewById(R.id.replyPreview)
        replyPreviewText = findViewById(R.id.replyPreviewText)
        messageInput = findViewById(R.id.messageInput)
        sendButton = findViewById(R.id.sendButton)
        redPacketButton = findViewById(R.id.redPacketButton)
        recordButton = findViewById(R.id.recordButton)
        recordingPanel = findViewById(R.id.recordingPanel)
        recordTime = findViewById(R.id.recordTime)
        recordingWaveform = findViewById(R.id.recordingWaveform)
        emojiPanel = findViewById(R.id.emojiPanel)
        emojiGrid = findViewById(R.id.emojiGrid)
        attachmentSheet = findViewById(R.id.attachmentSheet)
        attachmentTitle = findViewById(R.id.attachmentTitle)
        attachmentComposerBar = findViewById(R.id.attachmentComposerBar)
        attachmentCaptionInput = findViewById(R.id.attachmentCaptionInput)
        sendSelectedAttachmentButton = findViewById(R.id.sendSelectedAttachmentButton)
        attachmentSendBadge = findViewById(R.id.attachmentSendBadge)
        videoRecordingOverlay = findViewById(R.id.videoRecordingOverlay)
        videoPreview = findViewById(R.id.videoPreview)
        videoRecordTime = findViewById(R.id.videoRecordTime)
        videoRecordHint = findViewById(R.id.videoRecordHint)

        findViewById<View>(R.id.chatBackButton).setOnClickListener(ChatActionListener(this, 6))
        // The title and both profile views share one listener kind, each capturing the title as it
        // was at creation.
        chatTitleText.setOnClickListener(ChatClickListener(this, title, 0))
        chatProfileImage.setOnClickListener(ChatClickListener(this, title, 0))
        chatProfileButton.setOnClickListener(ChatClickListener(this, title, 0))
        findViewById<View>(R.id.chatCallButton).setOnClickListener(ChatActionListener(this, 12))
        findViewById<View>(R.id.chatMoreButton).setOnClickListener(ChatActionListener(this, 11))
        pinnedMessagesBar.setOnClickListener(ChatActionListener(this, 14))
        latestMessagesButton.setOnClickListener(ChatActionListener(this, 7))
        findViewById<View>(R.id.replyCloseButton).setOnClickListener(ChatActionListener(this, 5))
        findViewById<View>(R.id.emojiButton).setOnClickListener(ChatActionListener(this, 1))
        findViewById<View>(R.id.attachButton).setOnClickListener(ChatActionListener(this, 10))
        redPacketButton.setOnClickListener(ChatActionListener(this, 13))
        findViewById<View>(R.id.videoModeButton).setOnClickListener(ChatActionListener(this, 9))
        sendButton.setOnClickListener(ChatActionListener(this, 8))
        findViewById<View>(R.id.recordCancelButton).setOnClickListener(ChatActionListener(this, 0))
        findViewById<View>(R.id.recordSendButton).setOnClickListener(ChatActionListener(this, 15))
        // Switching tabs rebuilds the grid from scratch.
        findViewById<View>(R.id.emojiTab).setOnClickListener { buildEmojiPanel(false) }
        findViewById<View>(R.id.gifTab).setOnClickListener { buildEmojiPanel(true) }
        attachmentTitle.setOnClickListener(ChatActionListener(this, 4))
        findViewById<View>(R.id.attachmentCloseButton).setOnClickListener(ChatActionListener(this, 3))
        findViewById<View>(R.id.attachmentEditButton).setOnClickListener(ChatActionListener(this, 2))
        sendSelectedAttachmentButton.setOnClickListener { sendAttachments() }
        attachmentCaptionInput.setOnEditorActionListener(ChatEditorActionListener(this))

        // Returning true consumes the long press, so no click follows it.
        recordButton.setOnLongClickListener {
            ChatActivityRunnable(this, 11).run()
            true
        }
        // Returns false so the view still sees every event and long-press detection keeps working;
        // this listener only watches for the release.
        recordButton.setOnTouchListener { _, event ->
            // Releasing after a long press ends a round video; a voice clip waits for send/cancel.
            if (event.action == MotionEvent.ACTION_UP && recordLongPressed) {
                recordLongPressed = false
                // stop() only ends the recording; clean-up and sending happen when the finished
                // file arrives in onVideoRecordFinished.
                val recording = activeVideoRecording
                if (recording != null) {
                    recording.stop()
                } else if (isVideoRecording) {
                    // Released before the camera started: nothing is recorded.
                    isVideoRecording = false
                    videoRecordingOverlay.isVisible = false
                }
            }
            false
        }
        messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typing "@" in a group opens the member picker; its result replaces from here.
                if (mentionsEnabled && count == 1 && s?.getOrNull(start) == '@' && !isMentionPickerOpen) {
                    // Only a single inserted character counts (count == 1), so pasted text
                    // containing '@' opens nothing. For "hi @" typed key by key, start and
                    // mentionStart are 3.
                    mentionStart = start
                    isMentionPickerOpen = true
                    mentionPickerLauncher.launch(
                        Intent(this@ChatActivity, MentionPickerActivity::class.java).putExtra("room_id", roomId)
                    )
                }
            }
            override fun afterTextChanged(s: Editable?) {
                // Blank text, such as only spaces, shows the record button instead of send.
                updateRecordButton(s.isNullOrBlank())
                // The draft is saved once typing pauses.
                pendingDraft = s?.toString().orEmpty()
                // Each keystroke drops the pending save and posts a new one, so five seconds of
                // steady typing ends in one save, 600 ms after the last key.
                uiHandler.removeCallbacks(draftSaver)
                uiHandler.postDelayed(draftSaver, 600)
            }
        })
        // Starts in the empty-input state before any text arrives.
        updateRecordButton(true)
    }

    override fun onStart() {
        super.onStart()
        // Live events reach this screen only while it is started; onStop removes the listener.
        MessageEventDispatcher.addListener(realtimeListener)
    }

    override fun onResume() {
        super.onResume()
        // isReadPaused is false only between onResume and onPause.
        isReadPaused = false
        // A return after redPacketLaunched was set reloads the list once, with the cache and
        // without forcing a scroll.
        if (redPacketLaunched) {
            redPacketLaunched = false
            reloadMessages()
        }
    }

    override fun onPause() {
        super.onPause()
        // Set before the early return, so it holds even for a start that had no room id.
        isReadPaused = true
        // A start without a room id finished before any view was bound.
        if (!::repository.isInitialized) return
        // Leaving the room keeps what was typed as the room's draft.
        uiHandler.removeCallbacks(draftSaver)
        // The pending debounced save is cancelled, and the current text is saved at once on this
        // thread.
        pendingDraft = messageInput.text?.toString().orEmpty()
        draftSaver.run()
        // leaving is raised only when the pause is part of finishing, not when the user merely
        // switches to another app.
        if (isFinishing) leaving = true
        // A voice clip that is still running is discarded, not sent.
        if (isVoiceRecordingActive) stopVoiceRecording(send = false)
    }

    override fun onStop() {
        super.onStop()
        MessageEventDispatcher.removeListener(realtimeListener)
    }

    override fun onDestroy() {
        // leaving is set before anything is torn down. Queued draft saves, the record ticker, the
        // pin animation and the recorder are then all stopped, so none of them runs against a
        // destroyed activity.
        leaving = true
        uiHandler.removeCallbacksAndMessages(null)
        recordTimerHandler.removeCallbacksAndMessages(null)
        pinnedMessagesAnimator?.cancel()
        mediaRecorder?.release()
        mediaRecorder = null
        super.onDestroy()
    }

    // ---------------------------------------------------------------- message list

    /** Starts a new load generation; useCache = false skips the cached page and scrolls to the end. */
    fun reloadMessages(scrollToBottom: Boolean = false, useCache: Boolean = true) {
        // A fresh load leaves history browsing. loadGeneration is incremented for each load
        // started here, in onCreate and in scrollToEvent.
        isBrowsingHistory = false
        val generation = ++loadGeneration
        lifecycleScope.launch {
            ChatMessagesLoader(this@ChatActivity, generation, useCache, false, !useCache, scrollToBottom).load()
        }
    }

    /**
     * True when the list cannot scroll further down, which also holds for an empty or short list.
     */
    fun isAtBottom(): Boolean = !messageRecyclerView.canScrollVertically(1)

    fun scrollToBottom() {
        // Zeroes the new-message count even when the list is empty.
        val count = adapter.itemCount
        if (count > 0) messageRecyclerView.scrollToPosition(count - 1)
        newMessageCount = 0
        updateLatestButton()
    }

    fun scrollToMessage(index: Int) {
        // An index outside the adapter is ignored.
        if (index < 0 || index >= adapter.itemCount) return
        (messageRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
        adapter.highlightMessage(index)
    }

    /** Scrolls to a loaded message, or loads the page around it. */
    fun scrollToEvent(eventId: String) {
        // A message already in the adapter is scrolled to directly. Otherwise loadChatHistory is
        // started for that event under a new generation, with the latest button disabled and the
        // skeleton shown.
        val index = adapter.indexOfEvent(eventId)
        if (index >= 0) {
            scrollToMessage(index)
            return
        }
        isLoadingLive = true
        latestMessagesButton.isEnabled = false
        messageSkeleton.isVisible = true
        val generation = ++loadGeneration
        lifecycleScope.launch { loadChatHistory(eventId, generation) }
    }

    /** A jump asked for by the opener (jump_event_id) runs once the first page is shown. */
    fun handleJumpEvent() {
        // Cleared before scrolling, so the jump runs at most once even if this is called again.
        val target = jumpEventId ?: return
        jumpEventId = null
        scrollToEvent(target)
    }

    fun updateLatestButton() {
        // At the bottom with nothing new, pending or being browsed, the button hides. Scrolling up
        // a single row shows it as a bare arrow, and 3 unseen messages show it as "3 条新消息 ↓".
        val show = isBrowsingHistory || hasNewerMessages || newMessageCount > 0 || pendingEventId != null ||
            (adapter.itemCount > 0 && !isAtBottom())
        latestMessagesButton.isVisible = show
        latestMessagesButton.text = if (newMessageCount > 0) "$newMessageCount 条新消息 ↓" else "↓"
    }

    fun onMessagesChanged() {
        updateLatestButton()
    }

    /** Marks the room read up to the newest server message. */
    fun resetUnread() {
        // Local echoes carry ids starting with "local-" that the server never issued, so they are
        // skipped: for [a, b, local-x] the room is marked read up to b. If every message is local,
        // nothing is sent.
        unreadCount = 0
        newMessageCount = 0
        val last = adapter.messages.lastOrNull { !it.eventId.startsWith("local-") }?.eventId ?: return
        // The same newest id is sent only once, however often the end of the list is reached.
        if (last == pendingReadEventId) return
        pendingReadEventId = last
        lifecycleScope.launch { markRoomRead(last, true) }
    }

    private fun onMessageListScrolled() {
        // Reaching the end marks the room read (once per newest message).
        if (messagesLoaded && !isBrowsingHistory && isAtBottom()) resetUnread()
        updateLatestButton()
        val layoutManager = messageRecyclerView.layoutManager as LinearLayoutManager
        // Near the top means one of the first three rows (positions 0 to 2) is visible. Paging
        // also needs a finished first load, more older messages and no history load already
        // running.
        if (layoutManager.findFirstVisibleItemPosition() <= 2 && hasOlderMessages && !isLoadingHistory && messagesLoaded) {
            // The first message with a timestamp is the paging cursor; if none has one, the return
            // leaves isLoadingHistory false and nothing is requested.
            val oldest = adapter.messages.firstOrNull { it.timestamp != null } ?: return
            isLoadingHistory = true
            lifecycleScope.launch { loadHistoryMessages(oldest.timestamp!!) }
        }
    }

    /** Pins (and the pin bar) of the room. */
    fun refreshPinnedMessages() {
        lifecycleScope.launch { loadPinnedMessages() }
    }

    fun updatePinnedBar() {
        // A blank pin body falls back to a label chosen by message type.
        val pin = pinnedMessages.getOrNull(pinnedIndex)
        pinnedMessagesBar.isVisible = pin != null
        if (pin == null) {
            pinnedMessagesAnimator?.cancel()
            return
        }
        val body = pin.body?.takeIf { it.isNotBlank() } ?: when (pin.msgtype) {
            "m.image", "m.gif" -> "[图片]"
            "m.video" -> "[视频]"
            "m.audio" -> "[语音]"
            else -> "[消息]"
        }
        // With 3 pins and pinnedIndex 1 the bar reads "📌 (2/3)" followed by the body; a single pin
        // shows no position.
        val position = if (pinnedMessages.size > 1) " (${pinnedIndex + 1}/${pinnedMessages.size})" else ""
        pinnedMessagesBar.text = "📌$position $body"
        // ChatActivityRunnable kind 9 runs after the bar has been laid out with the new text.
        pinnedMessagesBar.post(ChatActivityRunnable(this, 9))
    }

    // ---------------------------------------------------------------- header

    fun updateTitle(name: String) {
        chatTitleText.text = name
    }

    /** Shows fallback (if any) and refreshes the title from the room list. */
    fun updateRoomTitle(fallback: String) {
        // A blank fallback keeps the current title until the room list refresh sets one.
        if (fallback.isNotBlank()) updateTitle(fallback)
        lifecycleScope.launch { app.chat2.refreshRoomTitle(this@ChatActivity) }
    }

    fun bindChatInfo(profile: RoomProfile) {
        // The member count is filled in for every room but shown only in groups.
        chatMemberCountText.text = "${profile.memberCount} 位成员"
        chatMemberCountText.isVisible = isGroup
        // Both the display name and the username of every member count as mention names; nulls are
        // dropped and duplicates collapse in the set. Every row is then rebound so visible
        // messages see the new names.
        adapter.mentionNames = profile.members
            .flatMap { member -> listOfNotNull(member.displayName, member.username) }
            .toSet()
        adapter.notifyDataSetChanged()
        updateMutedState(profile.allMuted)
        updateRedPacketButton()
    }

    /** In a muted group only privileged members may write. */
    fun updateMutedState(muted: Boolean) {
        isMuted = muted
        // Example: a muted group disables the input for a non-privileged member; the same mute in
        // a one-to-one room, or for a privileged member, does not.
        val blocked = isGroup && muted && !privileged
        messageInput.isEnabled = !blocked
        messageInput.hint = if (blocked) "全员禁言中" else "输入消息"
    }

    fun updateRedPacketButton() {
        // Hidden under exactly the condition that blocks the input in updateMutedState.
        redPacketButton.isVisible = !(isGroup && isMuted && !privileged)
    }

    fun showMemberProfile(member: RoomProfileMember?, displayNameHint: String, avatarUrlHint: String?, senderId: String) {
        // With no member record, id is 0 and the username comes from the sender id, so
        // "@alice:host" becomes "alice". A masked Matrix id also falls back to the sender id.
        val user = UserSummary(
            id = member?.userId ?: 0L,
            publicUserId = member?.revealedPublicId(),
            username = member?.revealedUsername() ?: senderId.removePrefix("@").substringBefore(':'),
            matrixUserId = member?.matrixUserId?.takeUnless { it.isMaskedIdentity() } ?: senderId,
            displayName = displayNameHint,
            avatarUrl = member?.avatarUrl ?: avatarUrlHint,
            privileged = member?.privileged ?: false,
        )
        // The room id and the group remark go along only in a group.
        startActivity(ChatIntents.userDetailIntent(this, user, if (isGroup) roomId else null, member?.groupRemark))
    }

    fun confirmClearHistory() = ChatActivityCallbacks(this, 7).showClearHistoryDialog()

    fun onCallMenuItemClick(item: MenuItem): Boolean = ChatActivityCallbacks(this, 8).onMenuItemClick(item)

    fun startCall(type: String) {
        // Without a callee no call starts; caller_name is whatever the title currently shows.
        val callee = calleeId ?: return
        startActivity(
            Intent(this, IncomingCallActivity::class.java)
                .putExtra("outgoing", true)
                .putExtra("call_type", type)
                .putExtra("caller_name", chatTitleText.text.toString())
                .putExtra("callee_id", callee)
                .putExtra("room_id", roomId)
        )
    }

    // ---------------------------------------------------------------- composer

    fun setReplyPreview(message: ChatMessage) {
        replyTarget = message
        // A blank sender name falls back to the local part of the sender id, as in
        // showMemberProfile.
        val name = message.senderName?.takeIf { it.isNotBlank() } ?: message.sender.removePrefix("@").substringBefore(':')
        replyPreviewText.text = "回复 $name：${message.body.orEmpty()}"
        replyPreview.isVisible = true
        messageInput.requestFocus()
    }

    fun clearReply() {
        replyTarget = null
        replyPreview.isVisible = false
    }

    fun showSendError(message: String?) {
        Toast.makeText(this, message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }

    /** Send button shown while there is text, the record button otherwise. */
    fun updateRecordButton(inputEmpty: Boolean) {
        // Exactly one of send and record is visible; the record icon follows isVideoMode.
        sendButton.isVisible = !inputEmpty
        recordButton.isVisible = inputEmpty
        recordButton.setImageResource(if (isVideoMode) android.R.drawable.ic_menu_camera else android.R.drawable.ic_btn_speak_now)
    }

    fun toggleVideoMode() {
        // Flipping the mode redraws the record icon from the current input.
        isVideoMode = !isVideoMode
        updateRecordButton(messageInput.text.isNullOrBlank())
        Toast.makeText(this, if (isVideoMode) "长按录制视频" else "长按录制语音", Toast.LENGTH_SHORT).show()
    }

    fun hideIme() {
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(messageInput.windowToken, 0)
    }

    // ---------------------------------------------------------------- emoji / GIF panel

    fun toggleEmojiPanel() {
        // A second tap on the emoji button closes the panel.
        if (emojiPanel.isVisible) {
            hideEmojiPanel()
            return
        }
        // emojiPanelRequested is set before the keyboard is hidden, and the panel is shown 150 ms
        // later through ChatActivityRunnable kind 3.
        emojiPanelRequested = true
        hideIme()
        // Shown once the keyboard has gone.
        uiHandler.postDelayed(ChatActivityRunnable(this, 3), 150)
    }

    fun showEmojiPanel() {
        // Opening the emoji panel closes the attachment sheet, so only one bottom panel shows.
        hideAttachmentSheet()
        emojiPanel.isVisible = true
        // The grid is built only on the first show; afterwards the tab last picked stays.
        if (emojiGrid.childCount == 0) buildEmojiPanel(false)
    }

    fun hideEmojiPanel() {
        emojiPanelRequested = false
        emojiPanel.isVisible = false
    }

    fun buildEmojiPanel(gifMode: Boolean) {
        emojiGrid.removeAllViews()
        // Each cell is 44 dp square; at a density of 3.0 that is 132 px.
        val size = (44 * resources.displayMetrics.density).toInt()
        if (!gifMode) {
            for (emoji in EMOJIS) {
                emojiGrid.addView(TextView(this).apply {
                    text = emoji
                    textSize = 24f
                    gravity = Gravity.CENTER
                    layoutParams = GridLayout.LayoutParams().apply { width = size; height = size }
                    setOnClickListener(ChatClickListener(this@ChatActivity, emoji, 1))
                })
            }
            return
        }
        // GIF mode starts with an add cell (ChatActionListener kind 16), then one cell per saved
        // GIF in list order.
        emojiGrid.addView(TextView(this).apply {
            text = "＋"
            textSize = 24f
            gravity = Gravity.CENTER
            layoutParams = GridLayout.LayoutParams().apply { width = size; height = size }
            setOnClickListener(ChatActionListener(this@ChatActivity, 16))
        })
        for (gif in gifs) {
            emojiGrid.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = GridLayout.LayoutParams().apply { width = size; height = size }
                load(MessageAdapter.resolveMediaUrl(gif.mediaUrl))
                setOnClickListener(ClickDispatcher(0, this@ChatActivity, gif))
                // A long press asks before removing the GIF; returning true keeps a tap from also
                // firing.
                setOnLongClickListener {
                    AlertDialog.Builder(this@ChatActivity)
                        .setMessage("从 GIF 面板移除？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("移除", DialogClickDispatcher(1, this@ChatActivity, gif))
                        .show()
                    true
                }
            })
        }
    }

    // ---------------------------------------------------------------- attachments

    fun hasMediaPermission(): Boolean {
        // Android 13 and later need both the image and the video read permissions; earlier
        // versions need storage read. A single missing permission makes the result false.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun showAttachmentSheet() {
        // Showing the sheet hides the emoji panel and the keyboard, and reloads the gallery
        // thumbnails every time.
        hideEmojiPanel()
        hideIme()
        attachmentSheet.isVisible = true
        lifecycleScope.launch { loadMediaAttachments() }
    }

    fun hideAttachmentSheet() {
        attachmentSheet.isVisible = false
    }

    private fun openCamera() {
        // Without camera permission, the request result decides what happens next, through
        // ChatActivityCallbacks kind 2.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraPhotoUri()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /** A cache file shared through the FileProvider for TakePicture; its result sends the photo. */
    fun createCameraPhotoUri() {
        // Each shot gets a new timestamped file in cache/camera. Its uri is kept in cameraPhotoUri
        // before launch because the TakePicture result only reports success.
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        cameraPhotoUri = uri
        takePictureLauncher.launch(uri)
    }

    fun openImageEditor(uri: Uri) {
        // The uri and the flag are kept for the editor's result, which arrives through
        // ChatActivityCallbacks kind 10.
        editingImageUri = uri
        isEditingImage = true
        imageEditorLauncher.launch(
            Intent(this, ImageEditorActivity::class.java).putExtra("source_image_uri", uri.toString())
        )
    }

    /** Sends the selected attachments: one as a single message, several as an album. */
    fun sendAttachments() {
        // An edited picture replaces its selected uri through uriOverrides, and the selection
        // order is kept.
        val uris = mediaAttachmentAdapter.selectedUris.map { mediaAttachmentAdapter.uriOverrides[it] ?: it }
        if (uris.isEmpty()) return
        val caption = attachmentCaptionInput.text?.toString()?.trim().orEmpty()
        if (uris.size == 1) {
            val uri = uris[0]
            // A uri whose type is unknown is sent as an image.
            val video = contentResolver.getType(uri)?.startsWith("video/") == true
            sendMedia(uri, if (video) "m.video" else "m.image", caption, false)
        } else {
            // For several attachments, the reply is taken and cleared, and an m.album local echo
            // is shown with the caption or "相册". MediaUploader then gets the caption, the reply
            // and a copy of the uris.
            val reply = replyTarget
            clearReply()
            val localId = "local-${UUID.randomUUID()}"
            val images = uris.map { AlbumImage(mediaUrl = it.toString(), mimeType = contentResolver.getType(it)) }
            appendLocalEcho(ChatMessage(
                eventId = localId, roomId = roomId, sender = repository.sessionStore.getMatrixUserId().orEmpty(),
                body = caption.ifBlank { "相册" }, msgtype = "m.album", images = images,
                timestamp = System.currentTimeMillis(), localState = "sending",
                replyToEventId = reply?.eventId, replyToBody = reply?.body, replyToSender = reply?.sender,
            ))
            lifecycleScope.launch { MediaUploader(this@ChatActivity, caption, localId, ArrayList(uris), reply).run() }
        }
        // Both branches end by emptying the caption and the selection and closing the sheet.
        attachmentCaptionInput.setText("")
        mediaAttachmentAdapter.selectedUris.clear()
        mediaAttachmentAdapter.uriOverrides.clear()
        mediaAttachmentAdapter.notifyDataSetChanged()
        mediaAttachmentAdapter.onSelectionCountChanged(0)
        hideAttachmentSheet()
    }

    /** Shows a local echo of one media message and sends it. */
    fun sendMedia(uri: Uri, msgtype: String, caption: String, roundVideo: Boolean) {
        // The reply target is read once and cleared, so the next message is not sent as a reply
        // too.
        val reply = replyTarget
        clearReply()
        val localId = "local-${UUID.randomUUID()}"
        // A blank caption becomes the type label, both for the echo and for the sent body.
        val label = when (msgtype) {
            "m.video" -> "视频"
            "m.audio" -> "语音"
            else -> "图片"
        }
        appendLocalEcho(ChatMessage(
            eventId = localId, roomId = roomId, sender = repository.sessionStore.getMatrixUserId().orEmpty(),
            body = caption.ifBlank { label }, msgtype = msgtype, mediaUrl = uri.toString(), roundVideo = roundVideo,
            timestamp = System.currentTimeMillis(), localState = "sending",
            replyToEventId = reply?.eventId, replyToBody = reply?.body, replyToSender = reply?.sender,
        ))
        lifecycleScope.launch {
            SendMessageCoroutine(this@ChatActivity, uri, msgtype, caption.ifBlank { label }, roundVideo, reply, localId)()
        }
    }

    private fun appendLocalEcho(message: ChatMessage) {
        // Appending always jumps to the end, which also zeroes newMessageCount.
        adapter.appendMessage(message)
        scrollToBottom()
    }

    /** Uploads one file (and a video's cover) and sends it as a message of msgType. */
    suspend fun uploadMedia(
        uri: Uri,
        msgType: String,
        body: String,
        roundVideo: Boolean,
        replyToMessage: ChatMessage?,
        transactionId: String,
    ): Result<SendMessageResponse> = runCatching {
        // The resolver's type wins; the fallback follows msgType.
        val mime = contentResolver.getType(uri) ?: when (msgType) {
            "m.video" -> "video/mp4"
            "m.audio" -> "audio/mp4"
            else -> "image/jpeg"
        }
        // The prepared file is deleted in the finally block below, whether the upload succeeds or
        // throws.
        val file = MediaPreparer.prepareMedia(this, uri, msgType)
        try {
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(mime.toMediaType()))
            val upload = repository.uploadFile(part).getOrThrow()
            // Only a video gets a cover. No frame means no thumbnailUrl, while a failed cover
            // upload throws and makes the whole Result a failure. The frame file is deleted either
            // way.
            val thumbnailUrl = if (msgType == "m.video") {
                extractVideoFrame(file)?.let { frame ->
                    try {
                        val thumbPart = MultipartBody.Part.createFormData(
                            "file", frame.name, frame.asRequestBody("image/jpeg".toMediaType())
                        )
                        repository.uploadFile(thumbPart).getOrThrow().url
                    } finally {
                        frame.delete()
                    }
                }
            } else null
            // runCatching turns any exception from the steps above into a failed Result instead of
            // throwing to the caller.
            repository.sendMedia(
                roomId,
                SendMessageRequest(
                    body = body,
                    msgtype = msgType,
                    mediaUrl = upload.url,
                    thumbnailUrl = thumbnailUrl,
                    fileName = file.name,
                    mimeType = mime,
                    fileSize = file.length(),
                    clientMessageId = transactionId,
                    roundVideo = roundVideo,
                ),
                replyToMessage,
            ).getOrThrow()
        } finally {
            file.delete()
        }
    }

    /** A JPEG cover frame of a video, or null. */
    suspend fun extractVideoFrame(file: File): File? = withContext(Dispatchers.IO) { generateThumbnail(file, this@ChatActivity) }

    // ---------------------------------------------------------------- recording

    fun startVoiceRecording() {
        // A second start while a clip is recording is ignored.
        if (isVoiceRecordingActive) return
        val file = File(cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // Android 12 and later build the recorder through MediaRecorderFactory; older versions use
        // the deprecated constructor.
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorderFactory.createRecorder(this) else MediaRecorder()
        // The calls follow MediaRecorder's required order: source, format, encoder, file, prepare,
        // start.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            // On any failure the recorder and the file are dropped and the recording fields stay
            // untouched, so the screen stays idle.
            recorder.release()
            file.delete()
            Toast.makeText(this, "无法开始录音", Toast.LENGTH_SHORT).show()
            return
        }
        // Recording state is set only after start() has succeeded.
        mediaRecorder = recorder
        voiceFile = file
        isVoiceRecordingActive = true
        recordStartTime = System.currentTimeMillis()
        recordTime.text = "0:00"
        recordingPanel.isVisible = true
        // The ticker starts from "0:00".
        recordTimerHandler.post(recordTicker)
    }

    /** Ends the clip; send = true sends it when it lasted at least a second. */
    fun stopVoiceRecording(send: Boolean) {
        // Nothing happens when no recorder is running.
        val recorder = mediaRecorder ?: return
        val duration = System.currentTimeMillis() - recordStartTime
        recordStartTime = 0L
        recordTimerHandler.removeCallbacks(recordTicker)
        // stop() can throw when hardly anything was recorded; that failure is ignored and the
        // recorder is still released.
        runCatching { recorder.stop() }
        recorder.release()
        mediaRecorder = null
        isVoiceRecordingActive = false
        recordingPanel.isVisible = false
        val file = voiceFile ?: return
        voiceFile = null
        // Example: a 1500 ms clip with send = true is sent as m.audio. An 800 ms clip shows the
        // too-short toast and is deleted, and with send = false the file is deleted silently.
        if (send && duration >= 1000L) {
            sendMedia(Uri.fromFile(file), "m.audio", "语音", false)
        } else {
            if (send) Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show()
            file.delete()
        }
    }

    /** Called by the recording started in VideoRecordRunnable when its file is final. */
    fun onVideoRecordFinished(file: File, event: VideoRecordEvent.Finalize) {
        // Recording state and the camera are torn down first, whether or not the video is kept.
        activeVideoRecording = null
        isVideoRecording = false
        recordStartTime = 0L
        recordTimerHandler.removeCallbacks(recordTicker)
        videoRecordingOverlay.isVisible = false
        cameraProvider?.unbindAll()
        // The video is sent as a round video only if it was not cancelled, has no error and is
        // non-empty; otherwise the file is deleted.
        if (!videoRecordCancelled && !event.hasError() && file.length() > 0) {
            sendMedia(Uri.fromFile(file), "m.video", "视频", true)
        } else {
            file.delete()
        }
    }
}
