/*
 * Declares the client's HTTP API as a Retrofit interface. Each method maps one call under the api/
 * path (accounts, updates, friends, wallet, rooms and messages, media, red packets, calls) to a
 * request, and its result is decoded by the Gson converter that ApiServiceFactory installs. Every
 * method suspends. On a non-2xx status, Retrofit throws HttpException instead of returning a
 * value, so callers handle failures by catching. ApiServiceFactory builds the implementation, so
 * every call here travels over the client configured there.
 */
package app.net

import app.chat.model.AddFriendRequest
import app.chat.model.AppHomeTab
import app.chat.model.CallAnswerRequest
import app.chat.model.CallCandidateRequest
import app.chat.model.CallCreateRequest
import app.chat.model.CallCreateResponse
import app.chat.model.CallEndRequest
import app.chat.model.GifFavorite
import app.chat.model.CommunicationCapabilities
import app.chat.model.CompleteUploadRequest
import app.chat.model.CreateDmRequest
import app.chat.model.CreateDmResponse
import app.chat.model.CreateGroupRequest
import app.chat.model.CreatePayoutAccountRequest
import app.chat.model.CreateRedPacketRequest
import app.chat.model.CreateRedPacketResponse
import app.chat.model.CreateUploadUrlRequest
import app.chat.model.CreateWithdrawalRequest
import app.chat.model.DeleteMessageRequest
import app.chat.model.DirectUploadGrant
import app.chat.model.DiscoveryItem
import app.chat.model.Friend
import app.chat.model.InviteRequest
import app.chat.model.LoginResponse
import app.chat.model.MarkReadRequest
import app.chat.model.RemarkRequest
import app.chat.model.MessagesPage
import app.chat.model.PaymentPasswordStatus
import app.chat.model.PayoutAccount
import app.chat.model.PeerBalances
import app.chat.model.PinnedMessageItem
import app.chat.model.RedPacketDetail
import app.chat.model.RefreshRequest
import app.chat.model.RefreshResponse
import app.chat.model.RegisterRequest
import app.chat.model.RoomAllMutedRequest
import app.chat.model.RoomMediaPage
import app.chat.model.RoomMemberRemarkResponse
import app.chat.model.RoomMembersLookupRequest
import app.chat.model.RoomMembersLookupResponse
import app.chat.model.RoomMembersPage
import app.chat.model.RoomPreferencesRequest
import app.chat.model.RoomProfile
import app.chat.model.RoomSummary
import app.chat.model.SaveGifFavoriteRequest
import app.chat.model.SendMessageRequest
import app.chat.model.SendMessageResponse
import app.chat.model.SessionRequest
import app.chat.model.SetPaymentPasswordRequest
import app.chat.model.UpdateProfileRequest
import app.chat.model.UpdatesPage
import app.chat.model.UploadResult
import app.chat.model.UserInfo
import app.chat.model.UserSummary
import app.chat.model.WalletSnapshot
import app.chat.model.WithdrawalItem
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them relative to the base URL's path. If that
 * base URL ends in a path segment, it must end with a slash, or the segment is dropped.
 */
interface ApiService {

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): LoginResponse

    @POST("api/auth/login")
    suspend fun login(@Body body: SessionRequest): LoginResponse

    @POST("api/auth/refresh")
    suspend fun refreshToken(@Body body: RefreshRequest): RefreshResponse

    @GET("api/auth/me")
    suspend fun getCurrentUser(): UserInfo

    @PUT("api/auth/me")
    suspend fun updateCurrentUser(@Body body: UpdateProfileRequest): UserInfo

    /**
     * Both parameters are primitives, so pts and limit are sent on every call.
     */
    @GET("api/updates")
    suspend fun getUpdates(
        @Query("pts") pts: Long,
        @Query("limit") limit: Int,
    ): UpdatesPage

    @GET("api/app-home-tab")
    suspend fun getAppHomeTab(): AppHomeTab

    @GET("api/system/capabilities")
    suspend fun getSystemCapabilities(): CommunicationCapabilities

    /**
     * The Long is written with toString, so userId 42 becomes api/users/42/balances.
     */
    @GET("api/users/{userId}/balances")
    suspend fun getUserBalances(
        @Path("userId") userId: Long,
    ): PeerBalances

    @GET("api/gifs")
    suspend fun getGifs(): List<GifFavorite>

    @POST("api/gifs")
    suspend fun createGif(@Body body: SaveGifFavoriteRequest): GifFavorite

    /**
     * Declared without a return type, so Retrofit discards any response body and only the status
     * decides success or failure.
     */
    @DELETE("api/gifs/{id}")
    suspend fun deleteGif(@Path("id") id: String)

    @GET("api/friends")
    suspend fun getFriends(): List<Friend>

    @GET("api/friends/requests")
    suspend fun getFriendRequests(): List<Friend>

    @GET("api/friends/version")
    suspend fun getFriendsVersion(): Map<String, String>

    /**
     * Retrofit percent-encodes the keyword, so "a b" is sent as keyword=a%20b. An empty keyword is
     * still sent, as keyword=.
     */
    @GET("api/users/search")
    suspend fun searchUsers(
        @Query("keyword") keyword: String,
    ): List<UserSummary>

    /**
     * When source is null, Retrofit leaves the X-IM-Friend-Source header out entirely rather than
     * sending it empty.
     */
    @POST("api/friends")
    suspend fun addFriend(
        @Body body: AddFriendRequest,
        @Header("X-IM-Friend-Source") source: String?,
    ): Friend

    @PUT("api/friends/{userId}/remark")
    suspend fun updateFriendRemark(
        @Path("userId") userId: Long,
        @Body body: RemarkRequest,
    ): Map<String, String>

    @POST("api/friends/requests/{requestId}/accept")
    suspend fun acceptFriendRequest(@Path("requestId") requestId: Long): Friend

    @GET("api/wallet/payment-password")
    suspend fun getPaymentPasswordStatus(): PaymentPasswordStatus

    @PUT("api/wallet/payment-password")
    suspend fun updatePaymentPassword(@Body body: SetPaymentPasswordRequest): PaymentPasswordStatus

    /**
     * Scope is required here and in getPayoutAccounts, and it is sent exactly as passed.
     */
    @GET("api/wallet")
    suspend fun getWallet(@Query("scope") scope: String): WalletSnapshot

    @GET("api/wallet/payout-accounts")
    suspend fun getPayoutAccounts(@Query("scope") scope: String): List<PayoutAccount>

    @POST("api/wallet/payout-accounts")
    suspend fun createPayoutAccount(@Body body: CreatePayoutAccountRequest): PayoutAccount

    /**
     * This takes the same body type as createPayoutAccount; the id in the path selects which
     * account is changed.
     */
    @PUT("api/wallet/payout-accounts/{id}")
    suspend fun updatePayoutAccount(
        @Path("id") id: Long,
        @Body body: CreatePayoutAccountRequest,
    ): PayoutAccount

    @DELETE("api/wallet/payout-accounts/{id}")
    suspend fun deletePayoutAccount(@Path("id") id: Long): Map<String, Boolean>

    @POST("api/wallet/withdrawals")
    suspend fun createWithdrawal(@Body body: CreateWithdrawalRequest): WithdrawalItem

    @GET("api/rooms")
    suspend fun getRooms(): List<RoomSummary>

    @GET("api/discovery")
    suspend fun getDiscovery(): List<DiscoveryItem>

    /**
     * Because roomId is marked encoded, Retrofit inserts it verbatim, so the caller must
     * percent-encode it; an id of a/b would produce api/rooms/a/b/messages. The parameters from,
     * limit and anchor are always sent, even an empty anchor as anchor=. The parameters before,
     * beforeCount and afterCount are omitted when null.
     */
    @GET("api/rooms/{roomId}/messages")
    suspend fun getRoomMessages(
        @Path("roomId", encoded = true) roomId: String,
        @Query("from") from: String,
        @Query("limit") limit: Int,
        @Query("before") before: Long?,
        @Query("anchor") anchor: String,
        @Query("beforeCount") beforeCount: Int?,
        @Query("afterCount") afterCount: Int?,
    ): MessagesPage

    @GET("api/rooms/{roomId}/pins")
    suspend fun getPinnedMessages(
        @Path("roomId", encoded = true) roomId: String,
    ): List<PinnedMessageItem>

    /**
     * Like every roomId path in this interface, the value is inserted unencoded, so callers pass
     * it already percent-encoded.
     */
    @POST("api/rooms/{roomId}/messages")
    suspend fun sendMessage(
        @Path("roomId", encoded = true) roomId: String,
        @Body body: SendMessageRequest,
    ): SendMessageResponse

    /**
     * The part supplies its own form name and filename. The X-File-Size header is dropped when
     * fileSize is null.
     */
    @Multipart
    @POST("api/media")
    suspend fun uploadMedia(
        @Header("X-File-Size") fileSize: Long?,
        @Part file: MultipartBody.Part,
    ): UploadResult

    @POST("api/media/upload-url")
    suspend fun createUploadUrl(@Body body: CreateUploadUrlRequest): DirectUploadGrant

    /**
     * This returns the same UploadResult type as uploadMedia, so callers can treat both upload
     * routes alike once they finish.
     */
    @POST("api/media/complete")
    suspend fun completeMediaUpload(@Body body: CompleteUploadRequest): UploadResult

    /**
     * Like the other room calls without a result, success is signalled only by the call returning
     * normally.
     */
    @POST("api/rooms/{roomId}/read")
    suspend fun markRoomRead(
        @Path("roomId", encoded = true) roomId: String,
        @Body body: MarkReadRequest,
    )

    @PUT("api/rooms/{roomId}/preferences")
    suspend fun updateRoomPreferences(
        @Path("roomId", encoded = true) roomId: String,
        @Body body: RoomPreferencesRequest,
    )

    @DELETE("api/rooms/{roomId}/history")
    suspend fun clearRoomHistory(
        @Path("roomId", encoded = true) roomId: String,
    )

    @HTTP(method = "DELETE", path = "api/rooms/{roomId}/messages/{eventId}", hasBody = true)
    suspend fun deleteMessage(
        @Path("roomId", encoded = true) roomId: String,
        @Path("eventId", encoded = true) eventId: String,
        @Body body: DeleteMessageRequest,
    )

    /**
     * This uses the same path as unpinMessage; only the HTTP method differs, POST here and DELETE
     * there.
     */
    @POST("api/rooms/{roomId}/messages/{eventId}/pin")
    suspend fun pinMessage(
        @Path("roomId", encoded = true) roomId: String,
        @Path("eventId", encoded = true) eventId: String,
    )

    @DELETE("api/rooms/{roomId}/messages/{eventId}/pin")
    suspend fun unpinMessage(
        @Path("roomId", encoded = true) roomId: String,
        @Path("eventId", encoded = true) eventId: String,
    )

    /**
     * The Boolean is sent as includeMediaSummary=true or includeMediaSummary=false.
     */
    @GET("api/rooms/{roomId}/profile")
    suspend fun getRoomProfile(
        @Path("roomId", encoded = true) roomId: String,
        @Query("includeMediaSummary") includeMediaSummary: Boolean,
    ): RoomProfile

    /**
     * Paging is by offset and limit. The q parameter is always sent, so an empty query still
     * appears as q=.
     */
    @GET("api/rooms/{roomId}/members")
    suspend fun getRoomMembers(
        @Path("roomId", encoded = true) roomId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("q") query: String,
    ): RoomMembersPage

    @POST("api/rooms/{roomId}/members/lookup")
    suspend fun lookupRoomMembers(
        @Path("roomId", encoded = true) roomId: String,
        @Body body: RoomMembersLookupRequest,
    ): RoomMembersLookupResponse

    /**
     * The before parameter is omitted when null; type and limit are always present.
     */
    @GET("api/rooms/{roomId}/media")
    suspend fun getRoomMedia(
        @Path("roomId", encoded = true) roomId: String,
        @Query("type") type: String,
        @Query("limit") limit: Int,
        @Query("before") before: Long?,
    ): RoomMediaPage

    @POST("api/rooms/{roomId}/invite")
    suspend fun inviteToRoom(
        @Path("roomId", encoded = true) roomId: String,
        @Body body: InviteRequest,
    ): RoomProfile

    @POST("api/rooms/{roomId}/red-packets")
    suspend fun createRedPacket(
        @Path("roomId", encoded = true) roomId: String,
        @Body body: CreateRedPacketRequest,
    ): CreateRedPacketResponse

    /**
     * Unlike roomId, packetId has no encoded flag, so Retrofit percent-encodes it; the same holds
     * for claimRedPacket and the callId paths.
     */
    @GET("api/red-packets/{packetId}")
    suspend fun getRedPacket(
        @Path("packetId") packetId: String,
    ): RedPacketDetail

    @POST("api/red-packets/{packetId}/claim")
    suspend fun claimRedPacket(
        @Path("packetId") packetId: String,
    ): RedPacketDetail

    @POST("api/calls/{callId}/answer")
    suspend fun answerCall(
        @Path("callId") callId: String,
        @Body body: CallAnswerRequest,
    ): Map<String, String>

    @POST("api/calls")
    suspend fun startCall(
        @Body body: CallCreateRequest,
    ): CallCreateResponse

    @POST("api/rooms/dm")
    suspend fun createDirectRoom(@Body body: CreateDmRequest): CreateDmResponse

    @POST("api/calls/{callId}/candidates")
    suspend fun sendCallCandidates(
        @Path("callId") callId: String,
        @Body body: CallCandidateRequest,
    ): Map<String, String>

    @POST("api/calls/{callId}/end")
    suspend fun endCall(
        @Path("callId") callId: String,
        @Body body: CallEndRequest,
    ): Map<String, String>

    /**
     * This returns CreateDmResponse, the same type as createDirectRoom.
     */
    @POST("api/rooms/group")
    suspend fun createGroupRoom(@Body body: CreateGroupRequest): CreateDmResponse

    /**
     * This path mixes encodings: roomId is inserted verbatim, while userId is a Long formatted
     * with toString.
     */
    @PUT("api/rooms/{roomId}/members/{userId}/remark")
    suspend fun updateMemberRemark(
        @Path("roomId", encoded = true) roomId: String,
        @Path("userId") userId: Long,
        @Body body: RemarkRequest,
    ): RoomMemberRemarkResponse

    @PUT("api/rooms/{roomId}/all-muted")
    suspend fun updateRoomMuteAll(
        @Path("roomId", encoded = true) roomId: String,
        @Body body: RoomAllMutedRequest,
    ): Map<String, Boolean>
}
