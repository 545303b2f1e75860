/*
 * Puts the chat server API and the local caches behind suspend methods, and each method returns a
 * Result. Most calls go through request, which moves the block onto Dispatchers.IO and passes it
 * to RequestWithErrorLambda with this repository and a redirectToLogin flag. Login and register
 * pass false for that flag. Several calls also write their results locally: messages and
 * tombstones go to LocalMessageCache, tokens and the display name go to SessionStore, and rooms
 * are saved through FetchRoomsLambda. The refresh flow, the archive-back flow, the restore
 * selection and the background scope live in the companion, so every instance reads and writes the
 * same values.
 */
package app.remote

import android.content.Context
import app.chat.EventListener
import app.chat.model.AlbumImage
import app.chat.model.AppHomeTab
import app.chat.model.CallCandidateRequest
import app.chat.model.CallCreateRequest
import app.chat.model.CallCreateResponse
import app.chat.model.CallEndRequest
import app.chat.model.ChatMessage
import app.chat.model.GifFavorite
import app.chat.model.CommunicationCapabilities
import app.chat.model.CreateDmRequest
import app.chat.model.CreateDmResponse
import app.chat.model.CreateGroupRequest
import app.chat.model.CreatePayoutAccountRequest
import app.chat.model.CreateRedPacketRequest
import app.chat.model.CreateRedPacketResponse
import app.chat.model.CreateWithdrawalRequest
import app.chat.model.DeleteMessageRequest
import app.chat.model.Friend
import app.chat.model.LoginResponse
import app.chat.model.MarkReadRequest
import app.chat.model.MessagesPage
import app.chat.model.PaymentPasswordStatus
import app.chat.model.PayoutAccount
import app.chat.model.PeerBalances
import app.chat.model.PinnedMessageItem
import app.chat.model.RedPacketDetail
import app.chat.model.RegisterRequest
import app.chat.model.RoomMediaPage
import app.chat.model.RoomMembersLookupRequest
import app.chat.model.RoomMembersPage
import app.chat.model.RoomPreferencesRequest
import app.chat.model.RoomProfile
import app.chat.model.RoomSummary
import app.chat.model.SaveGifFavoriteRequest
import app.chat.model.SendMessageRequest
import app.chat.model.SendMessageResponse
import app.chat.model.UpdateProfileRequest
import app.chat.model.UploadResult
import app.chat.model.UserInfo
import app.chat.model.UserSummary
import app.chat.model.WalletSnapshot
import app.chat.model.WithdrawalItem
import app.chat.model.InviteRequest
import app.net.ApiService
import app.net.ApiServiceFactory
import app.realtime.NotificationHelper
import app.realtime.RealtimeManager
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import app.media.MediaCache
import com.cysara.xiuliao.BuildConfig
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The app's one door to its server and local caches. Every screen builds its own instance, so
 * state that must be shared (flows, the message cache) lives in the companion. Members keep the
 * names their callers use; each returns a Result whose failure carries the message to show.
 */
class ChatRepository(context: Context) {
    /**
     * The application context is kept instead of the caller's context, so a repository made by a
     * screen never holds on to that screen.
     */
    val appContext: Context = context.applicationContext
    val context: Context get() = appContext
    /**
     * Each repository builds its own SessionStore over the application context, and api below is
     * created from this same store.
     */
    val sessionStore: SessionStore = SessionStore(appContext)
    val api: ApiService = ApiServiceFactory.createApi(sessionStore)
    /**
     * This resolves the process-wide LocalMessageCache on every access, so all repositories share
     * one cache and one database.
     */
    val messageStore: LocalMessageCache get() = LocalMessageCache.get(appContext)
    /**
     * This getter returns the companion flow, so a collector on any instance sees refreshes
     * started from any other instance.
     */
    val conversationRefresh: MutableStateFlow<ConversationRefreshEvent> get() = refreshState
    val archiveBackRequests: MutableSharedFlow<Long?> get() = archiveBack

    /**
     * fetchConversations sets Refreshing before it fetches rooms and sets Idle once a Result comes
     * back, including a failed one.
     */
    sealed class ConversationRefreshEvent {
        object Refreshing : ConversationRefreshEvent()
        object Idle : ConversationRefreshEvent()
    }

    /**
     * This is paired with a selection id in captureSelectedRoomForRestore.
     */
    enum class ViewMode { ALL, ARCHIVED }

    /**
     * Every wrapped call runs on Dispatchers.IO, so callers may start it from the main thread.
     * redirectToLogin defaults to true, and only the login and registration calls pass false.
     */
    private suspend fun <T> request(redirectToLogin: Boolean = true, block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) { RequestWithErrorLambda(block, this@ChatRepository, redirectToLogin)(this) }

    // ---- session ----

    suspend fun loginWithCredentials(account: String?, password: String?, otp: String?): Result<LoginResponse> =
        request(false) { LoginLambda(this, account.orEmpty(), password.orEmpty(), sessionStore.getDeviceId(), otp)() }

    /**
     * The tokens and identities are always overwritten. The cached display name changes only when
     * the response has a user with a non-null displayName, and otherwise the earlier name stays.
     */
    fun storeSession(response: LoginResponse) {
        sessionStore.saveSession(response.token, response.refreshToken, response.username, response.matrixUserId, response.userId)
        response.user?.displayName?.let { sessionStore.saveCachedName(it) }
    }

    suspend fun afterLogin() {
        // Any failure, including a thrown exception, makes this return early without saving, so
        // the previously saved provider and realtime path stay in place.
        val capabilities = runCatching { api.getSystemCapabilities() }.getOrNull() ?: return
        sessionStore.saveProvider(capabilities.activeProvider, capabilities.realtimePath)
    }

    /** Registers with an invite code; the new account still has to choose its nickname. */
    suspend fun register(username: String, password: String, inviteCode: String, registrationMode: String): Result<LoginResponse> =
        request(false) {
            // Registration sends this device's id and stores the returned session right away, so
            // the new account counts as signed in before it picks a nickname.
            api.register(RegisterRequest(username, password, inviteCode, registrationMode, deviceId = sessionStore.getDeviceId()))
                .also {
                    storeSession(it)
                    // The needs_nickname flag lives in the auth_flow preferences. logout wipes
                    // that file, and clearSession leaves it alone.
                    appContext.getSharedPreferences("auth_flow", Context.MODE_PRIVATE).edit()
                        .putBoolean("needs_nickname", true).apply()
                }
        }

    /**
     * A successful fetch refreshes the cached display name whenever the server returns one.
     */
    suspend fun fetchCurrentUser(): Result<UserInfo> = request {
        api.getCurrentUser().also { user -> user.displayName?.let { sessionStore.saveCachedName(it) } }
    }

    suspend fun updateProfile(displayName: String, avatarUrl: String?): Result<UserInfo> = request {
        // A null avatarUrl is sent as an empty string.
        api.updateCurrentUser(UpdateProfileRequest(displayName, avatarUrl.orEmpty()))
            .also { user -> user.displayName?.let { sessionStore.saveCachedName(it) } }
    }

    suspend fun fetchCapabilities(): Result<CommunicationCapabilities> = request { api.getSystemCapabilities() }

    suspend fun fetchAppHomeTab(): Result<AppHomeTab> = request { FetchAppHomeTabLambda(this)() }

    /**
     * Notification channels are created before realtime starts, so anything it posts can find its
     * channel.
     */
    fun startServices() {
        NotificationHelper.createChannels(appContext)
        RealtimeManager.start(appContext)
    }

    /**
     * This is clearSession plus a wipe of the auth_flow preferences, which drops any pending
     * needs_nickname flag.
     */
    fun logout() {
        clearSession()
        appContext.getSharedPreferences("auth_flow", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Realtime is stopped before the stored session is cleared.
     */
    fun clearSession() {
        RealtimeManager.stop()
        sessionStore.clear()
    }

    /**
     * A sender counts as the current user when it equals the stored Matrix id, the username or the
     * numeric user id as a decimal string. For example, user id 42 matches "42". A null sender is
     * never the current user.
     */
    fun isCurrentUser(sender: String?): Boolean =
        sender != null && (sender == sessionStore.getMatrixUserId() || sender == sessionStore.getUsername() ||
            sender == sessionStore.getUserId()?.toString())

    // ---- local cache and sync ----

    fun isDeletedLocally(roomId: String, eventId: String?): Boolean = eventId != null && messageStore.isDeleted(roomId, eventId)

    /**
     * This is fire-and-forget on the shared companion scope, so it returns before the save
     * finishes. Because the scope uses SupervisorJob, a failing save does not cancel other
     * launches.
     */
    fun pushMessage(roomId: String, message: ChatMessage) {
        scope.launch { messageStore.saveMessages(roomId, listOf(message)) }
    }

    /**
     * A null listener is replaced by a no-op listener, so PollEventsLambda always gets one.
     */
    suspend fun pollEvents(listener: EventListener?): Result<Unit> = request {
        PollEventsLambda(this, listener ?: EventListener {})()
    }

    /**
     * This reads the local cache directly, without request, so there is no Result and no switch to
     * the IO dispatcher.
     */
    suspend fun getMessage(eventId: String): ChatMessage? = messageStore.findMessage(eventId)

    /**
     * Only the last limit cached messages are returned. For example, 120 cached messages with a
     * limit of 50 give the final 50. A negative limit makes takeLast throw.
     */
    suspend fun getMessages(roomId: String, limit: Int, flag: Boolean): List<ChatMessage> =
        messageStore.getCachedMessages(roomId).takeLast(limit)

    /** Downloads the message's media into the media cache; null when it has none or the download fails. */
    suspend fun downloadMedia(message: ChatMessage): File? {
        // A null or blank mediaUrl returns null at once, without any download.
        val url = message.mediaUrl?.takeIf { it.isNotBlank() } ?: return null
        // Any URL starting with "http" (https included) is used as-is. A relative one loses its
        // leading slashes and is appended to the base URL, so "/media/a.jpg" becomes API_BASE_URL
        // + "media/a.jpg".
        val absolute = if (url.startsWith("http")) url else BuildConfig.API_BASE_URL + url.trimStart('/')
        // The coroutine suspends until MediaCache calls back, and it resumes with whatever file
        // value that callback passes.
        return suspendCoroutine { done -> MediaCache.download(appContext, absolute, null) { done.resume(it) } }
    }

    /**
     * The selection is kept in the companion, so a different repository instance can read it back
     * later.
     */
    fun captureSelectedRoomForRestore(mode: ViewMode, selection: Long) {
        restoreSelection = mode to selection
    }

    // ---- rooms ----

    suspend fun fetchAndSaveRooms(): Result<List<RoomSummary>> = request { FetchRoomsLambda(this)() }

    /**
     * Unlike fetchAndSaveRooms, this does not write the rooms into the local cache.
     */
    suspend fun getRooms(): Result<List<RoomSummary>> = request { api.getRooms() }

    /**
     * This brackets fetchAndSaveRooms with the shared refresh state, so every collector sees
     * Refreshing and then Idle.
     */
    suspend fun fetchConversations(): Result<List<RoomSummary>> {
        refreshState.value = ConversationRefreshEvent.Refreshing
        return fetchAndSaveRooms().also { refreshState.value = ConversationRefreshEvent.Idle }
    }

    /**
     * A failed fetch becomes an empty list, so the caller cannot tell a failure from having no
     * rooms.
     */
    suspend fun getChatHistories(): List<RoomSummary> = getRooms().getOrDefault(emptyList())

    /**
     * The sends happen on the shared scope after this returns. Each send's Result is dropped, so a
     * failed forward is neither reported nor retried.
     */
    fun forwardMessageToRooms(gson: Gson, messages: List<ChatMessage>, roomIds: List<String>) {
        scope.launch {
            // Rooms form the outer loop. Forwarding 3 messages to 2 rooms makes 6 sends: all 3 go
            // to the first room, then all 3 go to the second.
            for (roomId in roomIds) for (message in messages) {
                // The JSON round trip copies every field whose name matches in SendMessageRequest.
                // The copy below then resets the body, clears the client id and empties the
                // mentions.
                val body = gson.fromJson(gson.toJson(message), SendMessageRequest::class.java)
                // Gson leaves the mention list null; a forward mentions nobody.
                request { api.sendMessage(roomId, body.copy(body = message.body.orEmpty(), clientMessageId = null, mentionUserIds = emptyList())) }
            }
        }
    }

    suspend fun openDirectRoom(username: String): Result<CreateDmResponse> = request { api.createDirectRoom(CreateDmRequest(username)) }

    /**
     * This returns the same response type as a direct room.
     */
    suspend fun createGroup(name: String, members: List<String>): Result<CreateDmResponse> =
        request { api.createGroupRoom(CreateGroupRequest(name, members)) }

    suspend fun addRoomMembers(roomId: String, users: List<String>): Result<RoomProfile> =
        request { api.inviteToRoom(roomId, InviteRequest(users)) }

    /**
     * The joined identities are lowercased before they go into the set, so callers should compare
     * in lowercase.
     */
    suspend fun checkMatrixUsers(roomId: String, identities: List<String>): Result<Set<String>> = request {
        api.lookupRoomMembers(roomId, RoomMembersLookupRequest(identities)).joined.map { it.lowercase() }.toSet()
    }

    suspend fun loadRoom(roomId: String, includeMediaSummary: Boolean): Result<RoomProfile> =
        request { api.getRoomProfile(roomId, includeMediaSummary) }

    suspend fun getRoomMembers(roomId: String, keyword: String, offset: Int, limit: Int): Result<RoomMembersPage> =
        request { api.getRoomMembers(roomId, offset, limit, keyword) }

    /**
     * The page size is fixed at 50. getOrThrow turns a failed Result into a thrown exception.
     */
    suspend fun getGroupMembers(roomId: String, offset: Int, keyword: String): RoomMembersPage =
        getRoomMembers(roomId, keyword, offset, 50).getOrThrow()

    /**
     * Each flag is passed as given, including null.
     */
    suspend fun updatePreferences(roomId: String, pinned: Boolean?, muted: Boolean?, archived: Boolean?): Result<Unit> =
        request { api.updateRoomPreferences(roomId, RoomPreferencesRequest(pinned, muted, archived)) }

    suspend fun setAllMuted(roomId: String, muted: Boolean): Result<Unit> = request { SetAllMutedLambda(this, roomId, muted)() }

    /**
     * The server history is cleared first. If that call throws, the local cache for the room is
     * left as it was.
     */
    suspend fun clearHistory(roomId: String): Result<Unit> = request {
        api.clearRoomHistory(roomId)
        messageStore.clearRoom(roomId)
    }

    suspend fun getPinnedMessages(roomId: String): Result<List<PinnedMessageItem>> = request { api.getPinnedMessages(roomId) }

    suspend fun getRoomMedia(roomId: String, type: String, limit: Int): Result<RoomMediaPage> =
        request { api.getRoomMedia(roomId, type, limit, null) }

    suspend fun updateMemberRemark(roomId: String, userId: Long, remark: String): Result<Unit> =
        request { UpdateMemberRemarkLambda(this, roomId, userId, remark)() }

    // ---- messages ----

    suspend fun fetchMessages(roomId: String, limit: Int, fromEventExclusive: Long?): Result<MessagesPage> = request {
        // Every fetched page is written to the local cache before the Result is returned.
        api.getRoomMessages(roomId, "", limit, fromEventExclusive, "", null, null)
            .also { messageStore.saveMessages(roomId, it.messages) }
    }

    suspend fun fetchMessagesAround(roomId: String, anchorEventId: String): Result<MessagesPage> = request {
        // ANCHOR_PAGE is 40, so the limit is 40 and each of the last two arguments gets 20. This
        // page is not saved to the local cache.
        api.getRoomMessages(roomId, "", ANCHOR_PAGE, null, anchorEventId, ANCHOR_PAGE / 2, ANCHOR_PAGE / 2)
    }

    suspend fun sendMessage(
        roomId: String,
        body: String,
        replyToMessage: ChatMessage?,
        attachmentPaths: List<String>,
        quickCapture: Boolean,
        transactionId: String,
    ): Result<SendMessageResponse> = request {
        // transactionId is sent as clientMessageId, and reply fields are added only when
        // replyToMessage is non-null.
        api.sendMessage(roomId, replyFields(SendMessageRequest(body, clientMessageId = transactionId), replyToMessage))
    }

    suspend fun sendTextWithMentions(
        roomId: String,
        body: String,
        replyTo: ChatMessage?,
        mentionUserIds: List<Long>,
        mentionAll: Boolean,
        clientMessageId: String,
    ): Result<SendMessageResponse> = request {
        api.sendMessage(
            roomId,
            replyFields(SendMessageRequest(body, clientMessageId = clientMessageId, mentionUserIds = mentionUserIds, mentionAll = mentionAll), replyTo),
        )
    }

    /**
     * The caller builds the whole request, and only the reply fields are added here.
     */
    suspend fun sendMedia(roomId: String, body: SendMessageRequest, replyTo: ChatMessage?): Result<SendMessageResponse> =
        request { api.sendMessage(roomId, replyFields(body, replyTo)) }

    suspend fun sendAlbum(roomId: String, body: String, images: List<AlbumImage>, clientMessageId: String, replyTo: ChatMessage?): Result<SendMessageResponse> =
        request { api.sendMessage(roomId, replyFields(SendMessageRequest(body, "m.album", images = images, clientMessageId = clientMessageId), replyTo)) }

    /**
     * The body is always the literal "[GIF]". The media URL and file name come from the saved
     * favourite.
     */
    suspend fun sendGif(roomId: String, gif: GifFavorite, replyTo: ChatMessage?): Result<SendMessageResponse> = request {
        api.sendMessage(roomId, replyFields(SendMessageRequest("[GIF]", "m.gif", mediaUrl = gif.mediaUrl, fileName = gif.fileName), replyTo))
    }

    /**
     * The visible body falls back to the username when displayName is null. A contact card never
     * carries reply fields.
     */
    suspend fun sendContactCard(roomId: String, user: UserSummary): Result<SendMessageResponse> = request {
        api.sendMessage(
            roomId,
            SendMessageRequest(
                user.displayName ?: user.username,
                "m.contact",
                contactUserId = user.id.toString(),
                contactUsername = user.username,
                contactDisplayName = user.displayName,
                contactAvatarUrl = user.avatarUrl,
                contactPrivileged = user.privileged,
            ),
        )
    }

    /**
     * The server delete runs first, and only after it returns is a local tombstone written, so
     * later pages cannot bring the message back here.
     */
    suspend fun revokeMessage(roomId: String, eventId: String): Result<Unit> = request {
        api.deleteMessage(roomId, eventId, DeleteMessageRequest(true))
        messageStore.deleteMessage(roomId, eventId)
    }

    suspend fun markRoomRead(roomId: String, eventId: String): Result<Unit> = request { api.markRoomRead(roomId, MarkReadRequest(eventId)) }

    /**
     * Six reply fields are copied from the replied-to message. With a null reply, the request is
     * returned unchanged.
     */
    private fun replyFields(request: SendMessageRequest, reply: ChatMessage?): SendMessageRequest = if (reply == null) request else request.copy(
        replyToEventId = reply.eventId,
        replyToBody = reply.body,
        replyToSender = reply.sender,
        replyToSenderName = reply.senderName,
        replyToMsgtype = reply.msgtype,
        replyToDurationSeconds = reply.durationSeconds,
    )

    // ---- uploads and GIF favourites ----

    suspend fun uploadFile(part: MultipartBody.Part): Result<UploadResult> = request { api.uploadMedia(part.body.contentLength(), part) }

    /**
     * Thumbnails use the same upload endpoint and declared length as any other file.
     */
    suspend fun uploadThumbnail(part: MultipartBody.Part): Result<UploadResult> = uploadFile(part)

    suspend fun saveGifFavorite(part: MultipartBody.Part, fileName: String): Result<GifFavorite> = request {
        // The declared length is read from the part's own body.
        val upload = api.uploadMedia(part.body.contentLength(), part)
        // The favourite is created from the URL the upload returned. If this second call fails,
        // the upload has already happened.
        api.createGif(SaveGifFavoriteRequest(upload.url, fileName))
    }

    suspend fun getGifs(): Result<List<GifFavorite>> = request { FetchGifsLambda(this)() }

    suspend fun deleteGif(id: String): Result<Unit> = request { api.deleteGif(id) }

    // ---- friends and users ----

    suspend fun getFriends(): Result<List<Friend>> = request { FetchFriendsLambda(this)() }

    suspend fun getFriendRequests(): Result<List<Friend>> = request { FetchFriendRequestsLambda(this)() }

    /**
     * A failed Result is thrown instead of returned.
     */
    suspend fun fetchPendingRequests(): List<Friend> = getFriendRequests().getOrThrow()

    suspend fun acceptFriendRequest(requestId: Long): Result<Friend> = request { AcceptFriendRequestLambda(this, requestId)() }

    /**
     * A response with no "version" key yields an empty string.
     */
    suspend fun getFriendsVersion(): Result<String> = request { api.getFriendsVersion()["version"].orEmpty() }

    suspend fun addFriend(target: String, contactCard: Boolean): Result<Friend> = request { AddFriendLambda(this, target, contactCard)() }

    suspend fun searchUsers(keyword: String): Result<List<UserSummary>> = request { api.searchUsers(keyword) }

    suspend fun updateFriendRemark(userId: Long, remark: String): Result<Unit> = request { UpdateFriendRemarkLambda(this, userId, remark)() }

    suspend fun getUserBalances(userId: Long): Result<PeerBalances> = request { api.getUserBalances(userId) }

    // ---- wallet, payout accounts, red packets ----

    suspend fun getWallet(scope: String): Result<WalletSnapshot> = request { api.getWallet(scope) }

    suspend fun listPayoutAccounts(scope: String): Result<List<PayoutAccount>> = request { api.getPayoutAccounts(scope) }

    /**
     * This is the same call as listPayoutAccounts.
     */
    suspend fun loadPayoutAccounts(scope: String): Result<List<PayoutAccount>> = listPayoutAccounts(scope)

    suspend fun createPayoutAccount(body: CreatePayoutAccountRequest): Result<PayoutAccount> = request { api.createPayoutAccount(body) }

    suspend fun updatePayoutAccount(id: Long, body: CreatePayoutAccountRequest): Result<PayoutAccount> = request { api.updatePayoutAccount(id, body) }

    suspend fun deletePayoutAccount(id: Long): Result<Map<String, Boolean>> = request { api.deletePayoutAccount(id) }

    suspend fun createWithdrawal(body: CreateWithdrawalRequest): Result<WithdrawalItem> = request { api.createWithdrawal(body) }

    suspend fun getPaymentPasswordStatus(): Result<PaymentPasswordStatus> = request { api.getPaymentPasswordStatus() }

    /** Callers pass the old password first; the request takes the new one first. */
    suspend fun updatePayPassword(oldPassword: String, newPassword: String): Result<PaymentPasswordStatus> =
        request { UpdatePayPasswordLambda(this, newPassword, oldPassword)() }

    suspend fun createRedPacket(roomId: String, body: CreateRedPacketRequest): Result<CreateRedPacketResponse> =
        request { api.createRedPacket(roomId, body) }

    suspend fun getRedPacket(packetId: String): Result<RedPacketDetail> = request { api.getRedPacket(packetId) }

    suspend fun claimRedPacket(packetId: String): Result<RedPacketDetail> = request { api.claimRedPacket(packetId) }

    // ---- calls ----

    suspend fun startCall(calleeId: Long, roomId: String, type: String, offer: String, callerKey: String): Result<CallCreateResponse> =
        request { api.startCall(CallCreateRequest(calleeId, roomId, type, offer, callerKey)) }

    /**
     * sdpMid may be null, and it is passed through as-is.
     */
    suspend fun sendCallCandidate(callId: String, sdpMid: String?, sdpMLineIndex: Int, candidate: String): Result<Map<String, String>> =
        request { api.sendCallCandidates(callId, CallCandidateRequest(sdpMid, sdpMLineIndex, candidate)) }

    suspend fun answerCall(callId: String, answer: String, calleeKey: String): Result<Unit> =
        request { AnswerCallLambda(this, callId, answer, calleeKey)() }

    suspend fun endCall(callId: String, reason: String): Result<Map<String, String>> =
        request { api.endCall(callId, CallEndRequest(reason)) }

    companion object {
        /**
         * This is the anchored page size, split evenly around the anchor in fetchMessagesAround.
         */
        private const val ANCHOR_PAGE = 40
        /**
         * SupervisorJob keeps one failed child from cancelling the rest, and the scope lives as
         * long as the process.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * The state starts at Idle, so a new collector sees Idle until a refresh begins.
         */
        private val refreshState = MutableStateFlow<ConversationRefreshEvent>(ConversationRefreshEvent.Idle)
        /**
         * With extraBufferCapacity 1, one emission can wait while a collector is busy. Because
         * there is no replay, a value emitted with no collector is not delivered later.
         */
        private val archiveBack = MutableSharedFlow<Long?>(extraBufferCapacity = 1)
        /**
         * This is shared by all instances and starts as null until captureSelectedRoomForRestore
         * sets it.
         */
        private var restoreSelection: Pair<ViewMode, Long>? = null

        /** The server's own message is shown; a bare code stands in when the message is blank. */
        fun resolveErrorMessage(code: String?, message: String?): String? =
            message?.takeIf { it.isNotBlank() } ?: code?.takeIf { it.isNotBlank() }
    }
}
