// Stand-in server for the app's API, for tests and the start command.
// In-memory accounts, bearer tokens, a per-user event log (pts) and the SSE event stream; friends, rooms and
// messages, media, wallets, red packets and call signalling, all in memory.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class StubServer {
    private static final long KEEP_ALIVE_SECONDS = 20;
    private static final String STOP = new String("stop"); // compared by identity
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"); // UTC, as the app reads it
    private static final Map<String, String> METHODS = Map.of("wechat", "微信", "alipay", "支付宝", "bank", "银行卡");
    private static final Map<String, String> PREVIEWS = Map.of("m.image", "[图片]", "m.album", "[图片]", "m.gif",
            "[动图]", "m.video", "[视频]", "m.audio", "[语音]", "m.file", "[文件]", "m.contact", "[名片]");
    private static final Map<String, String> MEDIA_KINDS = Map.of("m.image", "images", "m.gif", "images", "m.album",
            "images", "m.video", "videos", "m.file", "files", "m.audio", "audio");

    record RegisterRequest(String username, String password, String inviteCode) {}
    record SessionRequest(String account, String password, String deviceId, String otp) {}
    record RefreshRequest(String refreshToken) {}
    record UpdateProfileRequest(String displayName, String avatarUrl) {}
    record UserInfo(long id, String publicUserId, String username, String matrixUserId, String homeServer,
                    String displayName, String avatarUrl, Boolean admin, Boolean privileged) {}
    record LoginResponse(String token, String refreshToken, long userId, String username,
                         String matrixUserId, UserInfo user) {}
    record RefreshResponse(String token, String refreshToken) {}
    record UpdateEvent(String eventName, JsonObject data) {}
    record UpdatesPage(List<UpdateEvent> events, long currentPts, boolean hasMore) {}
    private record AccessToken(String username, long expiresAt) {}
    // Request bodies.
    record Target(String target) {}
    record Names(String name, List<String> members) {}
    record Remark(String remark) {}
    record Reason(String reason) {}
    record Prefs(Boolean pinned, Boolean muted, Boolean archived) {}
    record EventRef(String eventId) {}
    record DeleteRequest(boolean forEveryone) {}
    record Identities(List<String> identities) {}
    record Mute(boolean muted) {}
    record PasswordRequest(String password, String oldPassword) {}
    record PayoutRequest(String method, String accountName, String accountNo, String bankName, String branchName,
                         String qrUrl, String scope) {}
    record WithdrawRequest(String amount, long payoutAccountId, String remark, String scope) {}
    record PacketRequest(String amount, int count, String greeting, String paymentPassword, long exclusiveUserId) {}
    record CallRequest(long calleeId, String roomId, String type, String offer, String callerKey) {}
    record AnswerRequest(String answer, String calleeKey) {}
    // Responses and event payloads.
    record UserSummary(long id, String publicUserId, String username, String matrixUserId, String displayName,
                       String avatarUrl, boolean privileged) {}
    record Friend(long id, long userId, String publicUserId, String username, String matrixUserId,
                  String displayName, String avatarUrl, String remark, boolean accountCancelled) {}
    record AlbumImage(String mediaUrl, String thumbnailUrl, String fileName, String mimeType, Long fileSize) {}
    record RoomSummary(String roomId, String name, String title, boolean direct, String avatarUrl, String otherMemberId,
                       Long otherMemberUserId, boolean otherMemberCancelled, String lastMessageBody,
                       String lastMessageSender, String lastMessageSenderName, Long lastMessageTs, long readPts,
                       int unreadCount, String firstUnreadEventId, boolean pinned, boolean muted, boolean archived,
                       boolean online, boolean mentioned, String latestMentionEventId) {}
    record ProfileMember(long userId, String username, String matrixUserId, String publicUserId, String displayName,
                         boolean accountCancelled, String role, boolean privileged, String mentionToken,
                         String avatarUrl, String groupRemark, String friendRemark) {}
    record RoomProfile(String roomId, String title, boolean direct, int memberCount, List<ProfileMember> members,
                       String avatarUrl, String currentUserRole, boolean allMuted, Map<String, Integer> mediaSummary) {}
    record MessagesPage(List<Msg> messages, String start, String end, boolean hasMore, boolean hasOlder,
                        boolean hasNewer, String anchorEventId) {}
    record MediaItem(String eventId, String roomId, String mediaUrl, String thumbnailUrl, String msgtype,
                     String mimeType, String fileName, Long fileSize, int albumIndex, Long timestamp, String sender,
                     String senderName, String body) {}
    record PayoutAccount(long id, String method, String methodLabel, String accountName, String accountNo,
                         String bankName, String branchName, String qrUrl) {}
    record WithdrawalItem(long id, String amount, String status, String statusLabel, String methodLabel,
                          String accountName, String createdAt, String reviewRemark) {}
    record LedgerEntry(long id, String amount, String balanceAfter, String direction, String reason,
                       String reasonLabel, String remark, String createdAt) {}
    record Claim(long userId, String displayName, String avatarUrl, String amount, long amountCents, long claimedAt,
                 boolean bestLuck) {}
    record PacketDetail(String id, String roomId, long senderId, String senderName, String senderAvatar,
                        String greeting, String amount, int count, int claimedCount, String claimedAmount,
                        String status, boolean direct, boolean exclusive, long exclusiveUserId, String exclusiveName,
                        String mineAmount, boolean claimed, boolean canClaim, List<Claim> claims, boolean finished,
                        boolean expired) {}
    record MessageEvent(String roomId, Msg message) {}
    record DeletedEvent(String roomId, String eventId, String clientMessageId) {}
    record ReceiptEvent(String roomId, String eventId, String reader, String receiptStatus) {}
    record Pin(String eventId, String roomId, String sender, String body, String msgtype, String mediaUrl,
               Long timestamp) {}
    record PinsEvent(String roomId, List<Pin> pins) {}
    // Server-side state.
    private record FriendRequest(long id, String from, String to) {}
    private record Link(long id, String remark) {} // a friendship, with the owner's remark
    private record Media(String contentType, byte[] data) {}
    record Gif(String id, String mediaUrl, String fileName) {}
    private record Payout(long id, PayoutRequest data) {}
    private record Packet(String id, String roomId, String sender, String greeting, String exclusive, long cents,
                          int count, Deque<Long> shares, Map<String, Claim> claims) {}
    private record CallState(String id, String caller, String callee, String roomId, String type) {}
    /** members in join order; remarks are group remarks keyed by viewer + "\n" + member. */
    private record Room(String id, boolean direct, String name, long createdAt, Map<String, Member> members,
                        List<Msg> messages, Map<String, String> remarks) {}

    /** One member's role and own view of a room. */
    private static final class Member {
        String role = "MEMBER";
        boolean pinned, muted, archived;
        long readSeq, clearedSeq;
    }

    private static final class Wallet {
        long cents;
        final List<LedgerEntry> ledger = new ArrayList<>(); // newest first, like withdrawals
        final List<WithdrawalItem> withdrawals = new ArrayList<>();
    }

    /** A chat message as clients receive it; transient fields stay on the server. */
    static final class Msg {
        String eventId, roomId, sender, senderName, senderUserId, senderAvatarUrl, body, msgtype, mediaUrl,
                thumbnailUrl, fileName, mimeType, receiptStatus, localState, clientMessageId, replyToEventId,
                replyToBody, replyToSender, replyToSenderName, replyToMsgtype, contactUserId, contactUsername,
                contactDisplayName, contactAvatarUrl, redPacketId, greeting, exclusiveName, callType, callStatus;
        Long fileSize, timestamp;
        long durationSeconds, replyToDurationSeconds;
        boolean roundVideo, contactPrivileged;
        List<AlbumImage> images;
        List<Long> mentionUserIds; // as sent, like mentionAll
        boolean mentionAll;
        transient long seq;

        Msg() {}

        Msg(String msgtype, String body) {
            this.msgtype = msgtype;
            this.body = body;
        }
    }

    private static final class Account {
        final long id;
        final String username;
        final byte[] salt;
        final byte[] hash;
        String displayName;
        String avatarUrl;
        final List<UpdateEvent> events = new ArrayList<>(); // events.get(i) has pts i + 1
        final List<BlockingQueue<String>> streams = new ArrayList<>();
        final Map<String, Link> friends = new LinkedHashMap<>(); // by username
        long friendVersion;
        byte[] payHash;
        final Map<String, Wallet> wallets = Map.of("personal", new Wallet(), "team", new Wallet());
        final List<Payout> payouts = new ArrayList<>();
        final List<Gif> gifs = new ArrayList<>();

        Account(long id, String username, byte[] salt, byte[] hash) {
            this.id = id;
            this.username = username;
            this.salt = salt;
            this.hash = hash;
            this.displayName = username;
        }
    }

    private final String inviteCode;
    /** Each new account's opening personal balance in cents (the app has no top-up); 0 unless set. */
    long openingCents = 0;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>(); // token -> username
    private final long accessTokenTtlMillis = Duration.ofHours(1).toMillis();
    private long nextUserId = 1;
    private final Http.Router router = new Http.Router(this::userForToken);
    private HttpServer server;
    private ExecutorService executor;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Set<String> allMuted = new HashSet<>(); // room ids
    private final Set<String> privileged = new HashSet<>(); // usernames
    private final List<FriendRequest> friendRequests = new ArrayList<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, Packet> packets = new HashMap<>();
    private final Map<String, CallState> calls = new HashMap<>();
    private final Map<String, List<String>> pins = new HashMap<>(); // room id -> pinned event ids, in pin order
    private final Map<String, Long> callAnswered = new HashMap<>(); // call id -> when answered
    private long nextId = 1, lastSeq, lastTimestamp; // ids for everything; message seq; last message time
    private String homeTabName = "首页", homeTabLink = "";

    public StubServer(String inviteCode) {
        this.inviteCode = inviteCode;
        router.add("POST", "api/auth/register", false, this::register);
        router.add("POST", "api/auth/login", false, this::login);
        router.add("POST", "api/auth/refresh", false, this::refresh);
        router.add("GET", "api/auth/me", true, c -> userInfo(account(c)));
        router.add("PUT", "api/auth/me", true, this::updateMe);
        router.add("GET", "api/updates", true, this::updates);
        router.add("GET", "api/events/stream", true, this::stream);
        on("GET", "api/app-home-tab", c -> map("name", homeTabName, "discoveryId", null, "link", homeTabLink));
        on("GET", "api/system/capabilities", c -> map("apiVersion", "1", "activeProvider", "local", "migrationTarget",
                null, "clientContract", "1", "realtimeTransport", "sse", "realtimePath", "api/events/stream",
                "iceServers", List.of()));

        // Users and friends.
        on("GET", "api/users/search", c -> {
            String k = lower(c.query.getOrDefault("keyword", "").trim());
            return k.isEmpty() ? List.of() : accounts.values().stream().sorted(Comparator.comparingLong(a -> a.id))
                    .filter(a -> lower(a.username + "\n" + a.displayName).contains(k))
                    .map(a -> new UserSummary(a.id, publicId(a), a.username, matrixUserId(a), a.displayName,
                            a.avatarUrl, privileged.contains(a.username))).toList();
        });
        on("GET", "api/users/{userId}/balances", c -> {
            if (!privileged.contains(c.user)) throw Http.forbidden("无权查看对方余额");
            Account a = byId(c.param("userId"));
            return map("userId", a.id, "balance", yuan(a.wallets.get("personal").cents),
                    "teamBalance", yuan(a.wallets.get("team").cents));
        });
        on("GET", "api/friends", c -> account(c).friends.entrySet().stream()
                .map(e -> friend(e.getValue().id(), accounts.get(e.getKey()), e.getValue().remark())).toList());
        on("GET", "api/friends/requests", c -> friendRequests.stream().filter(r -> r.to().equals(c.user))
                .map(r -> friend(r.id(), accounts.get(r.from()), null)).toList());
        on("GET", "api/friends/version", c -> map("version", String.valueOf(account(c).friendVersion)));
        on("POST", "api/friends", c -> { // a request, or the acceptance when the target has already asked
            Account me = account(c), target = find(c.body(Target.class).target());
            if (target == me) throw Http.badRequest("不能添加自己为好友");
            Link link = me.friends.get(target.username);
            if (link != null) return friend(link.id(), target, link.remark());
            for (FriendRequest r : friendRequests) {
                if (r.from().equals(me.username) && r.to().equals(target.username)) return friend(r.id(), target, null);
                if (r.from().equals(target.username) && r.to().equals(me.username)) return accept(me, r);
            }
            FriendRequest r = new FriendRequest(nextId++, me.username, target.username);
            friendRequests.add(r);
            target.friendVersion++; // the version covers the pending requests too (clients cache them with it)
            publish(target.username, "friend_request", map("requestId", r.id(), "userId", me.id));
            return friend(r.id(), target, null);
        });
        on("POST", "api/friends/requests/{requestId}/accept", c -> accept(account(c), friendRequests.stream()
                .filter(r -> String.valueOf(r.id()).equals(c.param("requestId")) && r.to().equals(c.user))
                .findFirst().orElseThrow(() -> Http.notFound("好友申请不存在"))));
        on("PUT", "api/friends/{userId}/remark", c -> {
            Account me = account(c), other = byId(c.param("userId"));
            Link link = me.friends.get(other.username);
            if (link == null) throw Http.notFound("对方不是你的好友");
            String remark = blankToNull(c.body(Remark.class).remark());
            me.friends.put(other.username, new Link(link.id(), remark));
            me.friendVersion++;
            publish(me.username, "friend_updated", map("userId", other.id));
            return map("remark", str(remark));
        });

        // Rooms.
        on("POST", "api/rooms/dm", c -> {
            Account me = account(c), other = find(c.body(Target.class).target());
            if (other == me) throw Http.badRequest("不能和自己私聊");
            return map("room_id", rooms.values().stream().filter(r -> r.direct() && r.members.containsKey(me.username)
                    && r.members.containsKey(other.username)).findFirst()
                    .orElseGet(() -> newRoom(true, null, me, List.of(other))).id());
        });
        on("POST", "api/rooms/group", c -> {
            Names req = c.body(Names.class);
            Account me = account(c);
            List<Account> others = resolve(req.members());
            String name = blankToNull(req.name()) != null ? req.name().trim() : Stream.concat(Stream.of(me),
                    others.stream()).limit(4).map(a -> a.displayName).collect(Collectors.joining("、"));
            Room room = newRoom(false, name, me, others);
            room.members.get(me.username).role = "OWNER";
            return map("room_id", room.id());
        });
        on("GET", "api/rooms", c -> rooms.values().stream().filter(r -> r.members.containsKey(c.user))
                .sorted(Comparator.comparingLong((Room r) -> r.messages.isEmpty() ? r.createdAt
                        : r.messages.get(r.messages.size() - 1).timestamp).reversed())
                .map(r -> summary(r, account(c))).toList());
        on("PUT", "api/rooms/{roomId}/preferences", c -> {
            Member st = room(c).members.get(c.user);
            Prefs p = c.body(Prefs.class);
            st.pinned = p.pinned() != null ? p.pinned() : st.pinned;
            st.muted = p.muted() != null ? p.muted() : st.muted;
            st.archived = p.archived() != null ? p.archived() : st.archived;
            return null;
        });
        on("POST", "api/rooms/{roomId}/read", c -> { // moves the read marker on, with a receipt to the others
            Room r = room(c);
            Msg m = message(r, c.body(EventRef.class).eventId());
            Member st = r.members.get(c.user);
            String reader = matrixUserId(account(c));
            if (m.seq > st.readSeq) {
                st.readSeq = m.seq;
                r.messages.stream().filter(x -> x.seq <= m.seq && !x.sender.equals(reader))
                        .forEach(x -> x.receiptStatus = "read");
                r.members.keySet().stream().filter(u -> !u.equals(c.user))
                        .forEach(u -> publish(u, "receipt", new ReceiptEvent(r.id(), m.eventId, reader, "read")));
            }
            return null;
        });
        on("GET", "api/rooms/{roomId}/profile", c -> profile(room(c), account(c),
                "true".equals(c.query.get("includeMediaSummary"))));
        on("GET", "api/rooms/{roomId}/members", c -> {
            Room r = room(c);
            String q = lower(c.query.getOrDefault("q", "").trim());
            List<ProfileMember> all = ordered(r).stream().map(a -> member(r, account(c), a)).filter(m -> Stream.of(
                    m.username(), m.displayName(), m.groupRemark(), m.friendRemark(), m.publicUserId())
                    .anyMatch(s -> s != null && lower(s).contains(q))).toList();
            int offset = (int) Math.max(0, Math.min(all.size(), c.longQuery("offset", 0)));
            int limit = (int) Math.max(1, Math.min(200, c.longQuery("limit", 50)));
            int to = Math.min(all.size(), offset + limit);
            return map("members", all.subList(offset, to), "total", all.size(), "offset", offset, "limit", limit,
                    "hasMore", to < all.size());
        });
        on("POST", "api/rooms/{roomId}/members/lookup", c -> { // which identities (id, names) are members
            Set<String> known = ordered(room(c)).stream().flatMap(a -> Stream.of(String.valueOf(a.id), a.username,
                    matrixUserId(a), publicId(a), a.displayName)).map(StubServer::lower).collect(Collectors.toSet());
            List<String> ids = Objects.requireNonNullElse(c.body(Identities.class).identities(), List.of());
            return map("joined", ids.stream().filter(s -> s != null && known.contains(lower(s.trim()))).toList());
        });
        on("POST", "api/rooms/{roomId}/invite", c -> { // new members see the history from their joining on
            Room r = room(c);
            if (r.direct()) throw Http.badRequest("私聊不能邀请成员");
            List<Account> added = resolve(c.body(Names.class).members()).stream()
                    .filter(a -> !r.members.containsKey(a.username)).toList();
            for (Account a : added) {
                Member m = new Member();
                m.clearedSeq = m.readSeq = r.messages.isEmpty() ? 0 : r.messages.get(r.messages.size() - 1).seq;
                r.members.put(a.username, m);
            }
            touch(r);
            return profile(r, account(c), false);
        });
        on("PUT", "api/rooms/{roomId}/all-muted", c -> {
            Room r = room(c);
            if (r.direct()) throw Http.badRequest("私聊不能设置全员禁言");
            if ("MEMBER".equals(r.members.get(c.user).role)) throw Http.forbidden("只有群主或管理员可以设置全员禁言");
            boolean muted = c.body(Mute.class).muted();
            if (muted) allMuted.add(r.id());
            else allMuted.remove(r.id());
            touch(r);
            return map("allMuted", muted);
        });
        on("PUT", "api/rooms/{roomId}/members/{userId}/remark", c -> { // the caller's own remark for a member
            Room r = room(c);
            Account target = byId(c.param("userId"));
            if (!r.members.containsKey(target.username)) throw Http.notFound("对方不在该会话中");
            String remark = blankToNull(c.body(Remark.class).remark()), key = c.user + "\n" + target.username;
            if (remark == null) r.remarks.remove(key);
            else r.remarks.put(key, remark);
            return map("userId", target.id, "groupRemark", remark);
        });
        on("DELETE", "api/rooms/{roomId}/history", c -> { // hides everything so far, from the caller only
            Room r = room(c);
            Member st = r.members.get(c.user);
            Msg last = r.messages.isEmpty() ? null : r.messages.get(r.messages.size() - 1);
            st.clearedSeq = last == null ? st.clearedSeq : last.seq;
            st.readSeq = Math.max(st.readSeq, st.clearedSeq);
            publish(c.user, "history_cleared", map("roomId", r.id(), "eventId", last == null ? null : last.eventId));
            if (pins.containsKey(r.id())) publish(c.user, "message_pins", new PinsEvent(r.id(), pins(r, c.user)));
            return null;
        });
        on("GET", "api/rooms/{roomId}/pins", c -> pins(room(c), c.user));
        on("POST", "api/rooms/{roomId}/messages/{eventId}/pin", c -> { // any member; every member is told
            Room r = room(c);
            String id = message(r, c.param("eventId")).eventId;
            List<String> list = pins.computeIfAbsent(r.id(), k -> new ArrayList<>());
            if (!list.contains(id)) list.add(id);
            publishPins(r);
            return null;
        });
        on("DELETE", "api/rooms/{roomId}/messages/{eventId}/pin", c -> {
            Room r = room(c);
            if (!pins.getOrDefault(r.id(), new ArrayList<>()).remove(c.param("eventId"))) throw Http.notFound("该消息未置顶");
            publishPins(r);
            return null;
        });
        on("GET", "api/rooms/{roomId}/media", c -> { // newest first, older than "before" (a timestamp)
            long before = c.longQuery("before", Long.MAX_VALUE);
            int limit = (int) Math.max(1, Math.min(500, c.longQuery("limit", 60)));
            List<MediaItem> items = new ArrayList<>(mediaItems(room(c), c.user, c.query.getOrDefault("type", "images")));
            items.removeIf(i -> i.timestamp() >= before);
            Collections.reverse(items);
            return map("items", items.subList(0, Math.min(limit, items.size())), "hasMore", items.size() > limit);
        });

        // Messages, oldest first. With an anchor event: beforeCount/afterCount around it; otherwise the newest
        // "limit" messages older than "before" (a timestamp) and than "from" (a page's start).
        on("GET", "api/rooms/{roomId}/messages", c -> {
            List<Msg> seen = visible(room(c), c.user);
            int limit = (int) Math.max(1, Math.min(200, c.longQuery("limit", 50)));
            String anchor = c.query.getOrDefault("anchor", ""), token = c.query.getOrDefault("from", "");
            int at = seen.stream().map(m -> m.eventId).toList().indexOf(anchor);
            int from = (int) Math.max(0, at - c.longQuery("beforeCount", limit / 2));
            int to = (int) Math.min(seen.size(), at + 1 + c.longQuery("afterCount", limit / 2));
            if (at < 0) {
                long before = c.longQuery("before", Long.MAX_VALUE);
                long below = token.matches("\\d{1,18}") ? Long.parseLong(token) : Long.MAX_VALUE;
                to = seen.size();
                while (to > 0 && (seen.get(to - 1).timestamp >= before || seen.get(to - 1).seq >= below)) to--;
                from = Math.max(0, to - limit);
            }
            List<Msg> page = seen.subList(from, to);
            return new MessagesPage(page, page.isEmpty() ? null : String.valueOf(page.get(0).seq),
                    page.isEmpty() ? null : String.valueOf(page.get(page.size() - 1).seq), from > 0, from > 0,
                    to < seen.size(), at >= 0 ? anchor : null);
        });
        on("POST", "api/rooms/{roomId}/messages", c -> {
            Room r = room(c);
            if (allMuted.contains(r.id()) && "MEMBER".equals(r.members.get(c.user).role)) throw Http.forbidden("全员禁言中");
            Msg m = c.body(Msg.class);
            m.body = str(m.body);
            m.msgtype = blankToNull(m.msgtype) == null ? "m.text" : m.msgtype;
            if (m.msgtype.equals("m.text") && m.body.isBlank()) throw Http.badRequest("消息内容不能为空");
            if (List.of("m.red_packet", "m.call").contains(m.msgtype)) throw Http.badRequest("不支持的消息类型");
            m.receiptStatus = m.localState = m.redPacketId = m.greeting = m.exclusiveName = m.callType = null;
            m.callStatus = null; // fields only the server sets
            return map("message", post(r, account(c), m));
        });
        on("DELETE", "api/rooms/{roomId}/messages/{eventId}", c -> { // by the sender, or a group's owner or admin
            Room r = room(c);
            Msg m = message(r, c.param("eventId"));
            if (!c.body.isBlank() && !c.body(DeleteRequest.class).forEveryone()) throw Http.badRequest("只支持为所有人删除");
            if (!m.sender.equals(matrixUserId(account(c))) && "MEMBER".equals(r.members.get(c.user).role)) {
                throw Http.forbidden("只能撤回自己的消息");
            }
            r.messages.remove(m);
            r.members.keySet().forEach(u -> publish(u, "message_deleted", new DeletedEvent(r.id(), m.eventId,
                    m.clientMessageId)));
            if (pins.getOrDefault(r.id(), new ArrayList<>()).remove(m.eventId)) publishPins(r);
            return null;
        });

        // Media and GIF favourites.
        on("POST", "api/media", c -> {
            Http.Part part = c.part("file");
            if (part == null) throw Http.badRequest("缺少文件");
            String id = "f" + nextId++, name = part.fileName().replaceAll("[^\\w.-]", "_");
            media.put(id, new Media(part.contentType(), part.data()));
            return map("url", "media/" + id + "/" + (name.isEmpty() ? "file" : name));
        });
        router.add("GET", "media/{id}/{name}", false, c -> {
            Media m;
            synchronized (this) {
                m = media.get(c.param("id"));
            }
            if (m == null) throw Http.notFound("文件不存在");
            return c.respond(m.contentType(), m.data());
        });
        on("GET", "api/gifs", c -> account(c).gifs);
        on("POST", "api/gifs", c -> {
            Gif req = c.body(Gif.class);
            if (blankToNull(req.mediaUrl()) == null) throw Http.badRequest("缺少图片地址");
            Gif gif = new Gif("g" + nextId++, req.mediaUrl(), Objects.requireNonNullElse(req.fileName(), "animation.gif"));
            account(c).gifs.add(gif);
            return gif;
        });
        on("DELETE", "api/gifs/{id}", c -> {
            if (!account(c).gifs.removeIf(g -> g.id().equals(c.param("id")))) throw Http.notFound("表情不存在");
            return null;
        });

        // Wallet: personal and team scopes; pending withdrawals count as frozen.
        on("GET", "api/wallet", c -> {
            Wallet w = wallet(account(c), c.query.get("scope"));
            long frozen = w.withdrawals.stream().filter(x -> x.status().equals("pending"))
                    .mapToLong(x -> cents(x.amount())).sum();
            return map("balance", yuan(w.cents), "balanceCents", w.cents, "frozen", yuan(frozen), "frozenCents", frozen,
                    "ledger", w.ledger, "withdrawals", w.withdrawals);
        });
        on("GET", "api/wallet/payment-password", c -> map("set", account(c).payHash != null));
        on("PUT", "api/wallet/payment-password", c -> {
            Account me = account(c);
            PasswordRequest r = c.body(PasswordRequest.class);
            if (r.password() == null || !r.password().matches("\\d{6}")) throw Http.badRequest("支付密码须为 6 位数字");
            if (me.payHash != null && !payOk(me, r.oldPassword())) {
                throw new Http.ApiException(400, "WRONG_PAYMENT_PASSWORD", "原支付密码错误");
            }
            me.payHash = hash(r.password(), me.salt);
            return map("set", true);
        });
        on("GET", "api/wallet/payout-accounts", c -> account(c).payouts.stream()
                .filter(p -> p.data().scope().equals(scope(c.query.get("scope")))).map(this::payout).toList());
        on("POST", "api/wallet/payout-accounts", c -> savePayout(account(c), null, c.body(PayoutRequest.class)));
        on("PUT", "api/wallet/payout-accounts/{id}", c -> savePayout(account(c), payoutOf(c), c.body(PayoutRequest.class)));
        on("DELETE", "api/wallet/payout-accounts/{id}", c -> map("deleted", account(c).payouts.remove(payoutOf(c))));
        on("POST", "api/wallet/withdrawals", c -> { // debits at once; the withdrawal then waits for review
            Account me = account(c);
            WithdrawRequest r = c.body(WithdrawRequest.class);
            String scope = scope(r.scope());
            long amount = cents(r.amount());
            PayoutRequest p = me.payouts.stream().filter(x -> x.id() == r.payoutAccountId() && x.data().scope()
                    .equals(scope)).findFirst().orElseThrow(() -> Http.badRequest("请选择收款账户")).data();
            move(me, scope, -amount, "withdrawal", "提现", str(r.remark()));
            WithdrawalItem w = new WithdrawalItem(nextId++, yuan(amount), "pending", "审核中", METHODS.get(p.method()),
                    p.accountName(), LocalDateTime.now(java.time.ZoneOffset.UTC).format(TIME), "");
            wallet(me, scope).withdrawals.add(0, w);
            return w;
        });

        // Red packets, paid from the personal wallet.
        on("POST", "api/rooms/{roomId}/red-packets", c -> { // the amount split at random, at least 0.01 a share
            Room r = room(c);
            Account me = account(c);
            PacketRequest q = c.body(PacketRequest.class);
            if (me.payHash == null) throw new Http.ApiException(400, "PAYMENT_PASSWORD_REQUIRED", "请先设置支付密码");
            if (!payOk(me, q.paymentPassword())) throw new Http.ApiException(400, "WRONG_PAYMENT_PASSWORD", "支付密码错误");
            Account only = q.exclusiveUserId() > 0 ? byId(q.exclusiveUserId()) : null;
            if (only == me || only != null && !r.members.containsKey(only.username)) {
                throw Http.badRequest("专属红包只能发给会话中的其他成员");
            }
            int count = r.direct() || only != null ? 1 : q.count();
            long amount = cents(q.amount());
            if (count < 1 || count > 100 || amount < count) throw Http.badRequest("红包个数或金额无效");
            move(me, "personal", -amount, "red_packet", "发红包", "");
            TreeSet<Long> cuts = new TreeSet<>(List.of(0L, amount));
            while (cuts.size() < count + 1) cuts.add(1 + (long) (random.nextDouble() * (amount - 1)));
            Deque<Long> shares = new ArrayDeque<>();
            for (Long cut = cuts.higher(0L), prev = 0L; cut != null; prev = cut, cut = cuts.higher(cut)) {
                shares.add(cut - prev);
            }
            String greeting = blankToNull(q.greeting()) == null ? "恭喜发财，大吉大利" : q.greeting().trim();
            Packet p = new Packet("rp" + nextId++, r.id(), me.username, greeting, only == null ? null : only.username,
                    amount, count, shares, new LinkedHashMap<>());
            packets.put(p.id(), p);
            Msg m = new Msg("m.red_packet", "[红包] " + greeting);
            m.redPacketId = p.id();
            m.greeting = greeting;
            m.exclusiveName = only == null ? null : only.displayName;
            return map("message", post(r, me, m), "packet", packetDetail(p, me));
        });
        on("GET", "api/red-packets/{packetId}", c -> packetDetail(packetOf(c), account(c)));
        on("POST", "api/red-packets/{packetId}/claim", c -> {
            Packet p = packetOf(c);
            Account me = account(c);
            PacketDetail d = packetDetail(p, me);
            if (!d.canClaim()) {
                throw Http.badRequest(d.claimed() ? "你已经领过这个红包" : d.finished() ? "红包已被领完"
                        : d.exclusive() ? "这是专属红包，只有指定成员可以领取" : "不能领取自己发的红包");
            }
            long amount = p.shares().poll();
            p.claims().put(me.username, new Claim(me.id, me.displayName, str(me.avatarUrl), yuan(amount), amount,
                    System.currentTimeMillis(), false));
            move(me, "personal", amount, "red_packet_claim", "领取红包", "");
            return packetDetail(p, me);
        });

        // Calls: signalling passed between the two parties; an ended call is gone.
        on("POST", "api/calls", c -> {
            Account me = account(c);
            CallRequest q = c.body(CallRequest.class);
            Account callee = byId(q.calleeId());
            Room r = rooms.get(q.roomId());
            if (callee == me || r == null || !r.members.containsKey(c.user) || !r.members.containsKey(callee.username)) {
                throw Http.badRequest("无法在该会话中呼叫对方");
            }
            CallState s = new CallState("call" + nextId++, me.username, callee.username, r.id(), q.type());
            calls.put(s.id(), s);
            publish(callee.username, "call_incoming", map("callId", s.id(), "callerName", me.displayName, "callerId",
                    me.id, "type", s.type(), "offer", q.offer(), "callerKey", q.callerKey(), "roomId", r.id()));
            return map("callId", s.id());
        });
        on("POST", "api/calls/{callId}/answer", c -> {
            CallState s = callOf(c);
            AnswerRequest q = c.body(AnswerRequest.class);
            if (!c.user.equals(s.callee()) || callAnswered.putIfAbsent(s.id(), System.currentTimeMillis()) != null) {
                throw Http.badRequest("只有被叫方可以接听，且只能接听一次");
            }
            publish(s.caller(), "call_answer", map("callId", s.id(), "answer", q.answer(), "calleeKey", q.calleeKey()));
            publish(s.callee(), "call_answered_elsewhere", map("callId", s.id())); // the callee's other devices stop ringing
            return map("callId", s.id(), "status", "answered");
        });
        on("POST", "api/calls/{callId}/candidates", c -> {
            CallState s = callOf(c);
            publish(c.user.equals(s.caller()) ? s.callee() : s.caller(), "call_candidate",
                    map("callId", s.id(), "candidate", c.body(JsonObject.class)));
            return map("callId", s.id(), "status", "ok");
        });
        on("POST", "api/calls/{callId}/end", c -> { // recorded in the room as an m.call message from the caller
            CallState s = callOf(c);
            String reason = Objects.requireNonNullElse(blankToNull(c.body(Reason.class).reason()), "hangup");
            calls.remove(s.id());
            Long answeredAt = callAnswered.remove(s.id());
            publish(c.user.equals(s.caller()) ? s.callee() : s.caller(), "call_ended",
                    map("callId", s.id(), "reason", reason));
            Msg m = new Msg("m.call", "video".equals(s.type()) ? "[视频通话]" : "[语音通话]");
            m.callType = s.type();
            m.callStatus = reason;
            m.durationSeconds = answeredAt == null ? 0 : (System.currentTimeMillis() - answeredAt) / 1000;
            post(rooms.get(s.roomId()), accounts.get(s.caller()), m);
            return map("callId", s.id(), "status", "ended");
        });
    }

    public StubServer start() throws IOException {
        return start(0);
    }

    public StubServer start(int port) throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", router);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        synchronized (this) {
            for (Account a : accounts.values()) a.streams.forEach(q -> q.offer(STOP));
        }
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Invalidates every current access token (refresh tokens stay valid), to force the refresh path. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Sets a user's personal wallet balance (in cents), recorded in the ledger as an adjustment. */
    public synchronized void setBalance(String username, long cents) {
        setBalance(username, "personal", cents);
    }

    /** Sets a user's wallet balance of one scope ("personal" or "team"), in cents, as an adjustment. */
    public synchronized void setBalance(String username, String scope, long cents) {
        Account a = accounts.get(username);
        if (a == null) throw new IllegalArgumentException("no such user: " + username);
        move(a, scope, cents - a.wallets.get(scope).cents, "adjustment", "余额调整", "");
    }

    /** Marks a user privileged (or not), as api/auth/me, searches and room profiles report it: such users may add anyone and create groups. */
    public synchronized void setPrivileged(String username, boolean on) {
        if (!accounts.containsKey(username)) throw new IllegalArgumentException("no such user: " + username);
        if (on) privileged.add(username);
        else privileged.remove(username);
    }

    /** The custom home tab every user is shown (api/app-home-tab). */
    public synchronized void setHomeTab(String name, String link) {
        homeTabName = name;
        homeTabLink = link;
    }

    /**
     * Appends an event to the user's log with the next pts (added to data as "pts") and pushes
     * "event: name / data: json" to the user's open streams. data must serialize to a JSON object
     * (null gives {}). Returns the pts.
     */
    public synchronized long publish(String username, String eventName, Object data) {
        Account a = accounts.get(username);
        if (a == null) throw new IllegalArgumentException("no such user: " + username);
        JsonElement tree = data == null ? new JsonObject() : Http.GSON.toJsonTree(data);
        if (!tree.isJsonObject()) throw new IllegalArgumentException("event data must be a JSON object");
        JsonObject obj = tree.getAsJsonObject();
        long pts = a.events.size() + 1;
        obj.addProperty("pts", pts);
        a.events.add(new UpdateEvent(eventName, obj));
        String frame = "event: " + eventName + "\ndata: " + Http.GSON.toJson(obj) + "\n\n";
        a.streams.forEach(q -> q.offer(frame));
        return pts;
    }

    private synchronized Object register(Http.Call c) throws GeneralSecurityException {
        RegisterRequest r = c.body(RegisterRequest.class);
        String name = r.username() == null ? "" : r.username().trim();
        if (name.isEmpty() || r.password() == null || r.password().isEmpty()) {
            throw Http.badRequest("用户名和密码不能为空");
        }
        if (r.inviteCode() == null || r.inviteCode().isBlank()) {
            throw new Http.ApiException(400, "INVITE_CODE_REQUIRED", "请输入邀请码");
        }
        if (!r.inviteCode().trim().equals(inviteCode)) {
            throw new Http.ApiException(403, "INVALID_INVITE_CODE", "邀请码无效");
        }
        if (accounts.containsKey(name)) throw new Http.ApiException(409, "USERNAME_TAKEN", "用户名已被占用");
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        Account a = new Account(nextUserId++, name, salt, hash(r.password(), salt));
        accounts.put(name, a);
        if (openingCents > 0) move(a, "personal", openingCents, "adjustment", "余额调整", "");
        return loginResponse(a);
    }

    private synchronized Object login(Http.Call c) throws GeneralSecurityException {
        SessionRequest r = c.body(SessionRequest.class);
        Account a = r.account() == null ? null : accounts.get(r.account().trim());
        if (a == null || r.password() == null || !MessageDigest.isEqual(a.hash, hash(r.password(), a.salt))) {
            throw new Http.ApiException(400, "INVALID_CREDENTIALS", "账号或密码错误");
        }
        return loginResponse(a);
    }

    private synchronized Object refresh(Http.Call c) {
        RefreshRequest r = c.body(RefreshRequest.class);
        String name = r.refreshToken() == null ? null : refreshTokens.remove(r.refreshToken());
        if (name == null || !accounts.containsKey(name)) {
            throw new Http.ApiException(401, "INVALID_REFRESH_TOKEN", "登录状态已失效，请重新登录");
        }
        return new RefreshResponse(newAccessToken(name), newRefreshToken(name));
    }

    private synchronized Object updateMe(Http.Call c) {
        UpdateProfileRequest r = c.body(UpdateProfileRequest.class);
        Account a = account(c);
        if (r.displayName() != null) {
            if (r.displayName().isBlank()) throw Http.badRequest("昵称不能为空");
            a.displayName = r.displayName().trim();
        }
        if (r.avatarUrl() != null) a.avatarUrl = r.avatarUrl().isBlank() ? null : r.avatarUrl().trim();
        return userInfo(a);
    }

    private synchronized Object updates(Http.Call c) {
        Account a = account(c);
        long pts = c.longQuery("pts", 0);
        long limit = Math.max(1, Math.min(1000, c.longQuery("limit", 100)));
        int from = (int) Math.max(0, Math.min(pts, a.events.size()));
        int to = (int) Math.min(a.events.size(), from + limit);
        return new UpdatesPage(new ArrayList<>(a.events.subList(from, to)), to, to < a.events.size());
    }

    /** Server-sent events: frames from publish(), a comment line every KEEP_ALIVE_SECONDS. */
    private Object stream(Http.Call c) throws IOException {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Account a;
        synchronized (this) {
            a = account(c);
            a.streams.add(queue);
        }
        try {
            HttpExchange ex = c.exchange;
            ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            String frame = ": connected\n\n";
            while (frame != STOP) {
                out.write((frame == null ? ": keep-alive\n\n" : frame).getBytes(StandardCharsets.UTF_8));
                out.flush();
                frame = queue.poll(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
            }
        } catch (IOException | InterruptedException e) {
            // client went away, or the server is stopping
        } finally {
            synchronized (this) {
                a.streams.remove(queue);
            }
        }
        return null;
    }

    // ---- helpers shared by the routes ----

    private Friend friend(long id, Account a, String remark) {
        return new Friend(id, a.id, publicId(a), a.username, matrixUserId(a), a.displayName, a.avatarUrl, remark, false);
    }

    private Friend accept(Account me, FriendRequest r) {
        Account from = accounts.get(r.from());
        friendRequests.remove(r);
        me.friends.put(from.username, new Link(r.id(), null));
        from.friends.put(me.username, new Link(r.id(), null));
        me.friendVersion++;
        from.friendVersion++;
        publish(from.username, "friend_accepted", map("requestId", r.id(), "userId", me.id));
        publish(from.username, "friend_updated", map("userId", me.id));
        publish(me.username, "friend_updated", map("userId", from.id));
        return friend(r.id(), from, null);
    }

    /** A user named by username, matrix id, public id or numeric id. */
    private Account find(String target) {
        String t = str(target).trim();
        return accounts.containsKey(t) ? accounts.get(t) : accounts.values().stream()
                .filter(x -> t.equals(matrixUserId(x)) || t.equals(publicId(x)) || t.equals(String.valueOf(x.id)))
                .findFirst().orElseThrow(() -> Http.notFound("用户不存在：" + t));
    }

    private Account byId(Object id) {
        return accounts.values().stream().filter(a -> String.valueOf(a.id).equals(String.valueOf(id))).findFirst()
                .orElseThrow(() -> Http.notFound("用户不存在"));
    }

    private List<Account> resolve(List<String> targets) {
        if (targets == null) throw Http.badRequest("请选择成员");
        return targets.stream().map(this::find).distinct().toList();
    }

    private Room newRoom(boolean direct, String name, Account owner, List<Account> others) {
        Room r = new Room("!r" + nextId++ + ":local", direct, name, System.currentTimeMillis(), new LinkedHashMap<>(),
                new ArrayList<>(), new HashMap<>());
        rooms.put(r.id(), r);
        Stream.concat(Stream.of(owner), others.stream()).forEach(a -> r.members.putIfAbsent(a.username, new Member()));
        touch(r);
        return r;
    }

    /** Tells every member to reload the room list. */
    private void touch(Room r) {
        r.members.keySet().forEach(u -> publish(u, "conversation_updated", map("roomId", r.id())));
    }

    /** The path's room; the caller must be a member. */
    private Room room(Http.Call c) {
        Room r = rooms.get(c.param("roomId"));
        if (r == null) throw Http.notFound("会话不存在");
        if (!r.members.containsKey(c.user)) throw Http.forbidden("你不在该会话中");
        return r;
    }

    private RoomSummary summary(Room r, Account me) {
        Member st = r.members.get(me.username);
        List<Msg> seen = visible(r, me.username);
        Msg last = seen.isEmpty() ? null : seen.get(seen.size() - 1);
        List<Msg> unread = seen.stream().filter(m -> m.seq > st.readSeq && !m.sender.equals(matrixUserId(me))).toList();
        Msg mention = unread.stream().filter(m -> m.mentionAll || m.mentionUserIds != null
                && m.mentionUserIds.contains(me.id)).reduce((a, b) -> b).orElse(null);
        Account o = other(r, me);
        String body = last == null ? null : blankToNull(last.body) != null ? last.body : PREVIEWS.get(last.msgtype);
        return new RoomSummary(r.id(), title(r, me), title(r, me), r.direct(), o == null ? null : o.avatarUrl,
                o == null ? null : matrixUserId(o), o == null ? null : o.id, false, body,
                last == null ? null : last.sender, last == null ? null : last.senderName,
                last == null ? null : last.timestamp, st.readSeq, unread.size(),
                unread.isEmpty() ? null : unread.get(0).eventId, st.pinned, st.muted, st.archived,
                o != null && !o.streams.isEmpty(), mention != null, mention == null ? null : mention.eventId);
    }

    /** The room's pinned messages that one member sees, in pin order. */
    private List<Pin> pins(Room r, String user) {
        List<Msg> seen = visible(r, user);
        return pins.getOrDefault(r.id(), List.of()).stream().flatMap(id -> seen.stream().filter(m -> m.eventId.equals(id)))
                .map(m -> new Pin(m.eventId, r.id(), m.sender, m.body, m.msgtype, m.mediaUrl, m.timestamp)).toList();
    }

    /** Tells every member the room's pins as they see them. */
    private void publishPins(Room r) {
        r.members.keySet().forEach(u -> publish(u, "message_pins", new PinsEvent(r.id(), pins(r, u))));
    }

    /** The room's messages as one member sees them: those after their clear-history point. */
    private static List<Msg> visible(Room r, String user) {
        long cleared = r.members.get(user).clearedSeq;
        return r.messages.stream().filter(m -> m.seq > cleared).toList();
    }

    private Account other(Room r, Account me) {
        return !r.direct() ? null : r.members.keySet().stream().filter(u -> !u.equals(me.username))
                .map(accounts::get).findFirst().orElse(null);
    }

    private static Msg message(Room r, String eventId) {
        return r.messages.stream().filter(m -> m.eventId.equals(eventId)).findFirst()
                .orElseThrow(() -> Http.notFound("消息不存在"));
    }

    private String title(Room r, Account me) {
        return r.direct() ? other(r, me).displayName : r.name();
    }

    private RoomProfile profile(Room r, Account me, boolean withMedia) {
        List<ProfileMember> members = ordered(r).stream().map(a -> member(r, me, a)).toList();
        Map<String, Integer> media = new LinkedHashMap<>();
        for (String type : List.of("images", "videos", "files", "audio")) {
            media.put(type, mediaItems(r, me.username, type).size());
        }
        Account o = other(r, me);
        return new RoomProfile(r.id(), title(r, me), r.direct(), members.size(), members, o == null ? null : o.avatarUrl,
                r.members.get(me.username).role, allMuted.contains(r.id()), withMedia ? media : null);
    }

    /** Members with the owner first, then admins, each in join order. */
    private List<Account> ordered(Room r) {
        return r.members.entrySet().stream()
                .sorted(Comparator.comparingInt(e -> "OWNER ADMIN MEMBER".indexOf(e.getValue().role)))
                .map(e -> accounts.get(e.getKey())).toList();
    }

    private ProfileMember member(Room r, Account viewer, Account a) {
        Link link = viewer.friends.get(a.username);
        return new ProfileMember(a.id, a.username, matrixUserId(a), publicId(a), a.displayName, false,
                r.members.get(a.username).role, privileged.contains(a.username), String.valueOf(a.id), a.avatarUrl,
                r.remarks.get(viewer.username + "\n" + a.username), link == null ? null : link.remark());
    }

    /** The user's visible media of one kind (images, videos, files, audio), oldest first, album images each. */
    private static List<MediaItem> mediaItems(Room r, String user, String kind) {
        List<MediaItem> out = new ArrayList<>();
        for (Msg m : visible(r, user)) {
            if (!kind.equals(MEDIA_KINDS.get(m.msgtype))) continue;
            List<AlbumImage> images = m.images != null && !m.images.isEmpty() ? m.images : m.mediaUrl == null
                    ? List.of() : List.of(new AlbumImage(m.mediaUrl, m.thumbnailUrl, m.fileName, m.mimeType, m.fileSize));
            for (int i = 0; i < images.size(); i++) {
                AlbumImage im = images.get(i);
                out.add(new MediaItem(m.eventId, r.id(), im.mediaUrl(), im.thumbnailUrl(), m.msgtype, im.mimeType(),
                        im.fileName(), im.fileSize(), i, m.timestamp, m.sender, m.senderName, m.body));
            }
        }
        return out;
    }

    /** Stores a message from a member and publishes it to every member, the sender included. */
    private Msg post(Room r, Account from, Msg m) {
        m.seq = ++lastSeq;
        m.eventId = "$" + m.seq;
        m.roomId = r.id();
        m.sender = matrixUserId(from);
        m.senderName = from.displayName;
        m.senderUserId = String.valueOf(from.id);
        m.senderAvatarUrl = from.avatarUrl;
        m.timestamp = lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1); // unique, rising
        r.messages.add(m);
        r.members.keySet().forEach(u -> publish(u, "message", new MessageEvent(r.id(), m)));
        return m;
    }

    private static String scope(String scope) {
        if (scope != null && !scope.equals("personal") && !scope.equals("team")) throw Http.badRequest("钱包类型无效");
        return scope == null ? "personal" : scope;
    }

    private static Wallet wallet(Account a, String scope) {
        return a.wallets.get(scope(scope));
    }

    /** Moves money in or out of a wallet and writes the ledger entry; refuses to go below zero. */
    private void move(Account a, String scope, long delta, String reason, String label, String remark) {
        Wallet w = wallet(a, scope);
        if (w.cents + delta < 0) throw new Http.ApiException(400, "INSUFFICIENT_BALANCE", "余额不足");
        w.cents += delta;
        w.ledger.add(0, new LedgerEntry(nextId++, yuan(Math.abs(delta)), yuan(w.cents), delta < 0 ? "debit" : "credit",
                reason, label, remark, LocalDateTime.now(java.time.ZoneOffset.UTC).format(TIME)));
    }

    private static boolean payOk(Account a, String password) throws GeneralSecurityException {
        return a.payHash != null && password != null && MessageDigest.isEqual(a.payHash, hash(password, a.salt));
    }

    /** The account as shown: the number masked but for its last 4 digits. */
    private PayoutAccount payout(Payout p) {
        PayoutRequest d = p.data();
        String no = d.accountNo();
        return new PayoutAccount(p.id(), d.method(), METHODS.get(d.method()), d.accountName(),
                no.length() <= 4 ? no : "*".repeat(no.length() - 4) + no.substring(no.length() - 4), d.bankName(),
                d.branchName(), d.qrUrl());
    }

    private Object savePayout(Account me, Payout old, PayoutRequest d) {
        if (d.method() == null || !METHODS.containsKey(d.method())) throw Http.badRequest("收款方式无效");
        String no = str(d.accountNo()).trim();
        if (old != null && no.equals(payout(old).accountNo())) no = old.data().accountNo(); // sent back masked
        if (!d.method().equals("wechat") && str(d.accountName()).isBlank() || no.isEmpty() && str(d.qrUrl()).isBlank()) {
            throw Http.badRequest("请填写收款人和收款账号");
        }
        Payout p = new Payout(old == null ? nextId++ : old.id(), new PayoutRequest(d.method(), str(d.accountName()).trim(),
                no, str(d.bankName()).trim(), str(d.branchName()).trim(), str(d.qrUrl()).trim(), scope(d.scope())));
        if (old == null) me.payouts.add(p);
        else me.payouts.set(me.payouts.indexOf(old), p);
        return payout(p);
    }

    private Payout payoutOf(Http.Call c) {
        return account(c).payouts.stream().filter(p -> String.valueOf(p.id()).equals(c.param("id"))).findFirst()
                .orElseThrow(() -> Http.notFound("收款账户不存在"));
    }

    private Packet packetOf(Http.Call c) {
        Packet p = packets.get(c.param("packetId"));
        if (p == null) throw Http.notFound("红包不存在");
        if (!rooms.get(p.roomId()).members.containsKey(c.user)) throw Http.forbidden("你不在该红包所在的会话中");
        return p;
    }

    private PacketDetail packetDetail(Packet p, Account me) {
        Account s = accounts.get(p.sender()), only = p.exclusive() == null ? null : accounts.get(p.exclusive());
        boolean direct = rooms.get(p.roomId()).direct(), finished = p.shares().isEmpty();
        Claim mine = p.claims().get(me.username);
        long best = p.claims().values().stream().mapToLong(Claim::amountCents).max().orElse(0);
        List<Claim> claims = p.claims().values().stream().map(x -> new Claim(x.userId(), x.displayName(), x.avatarUrl(),
                x.amount(), x.amountCents(), x.claimedAt(), finished && p.count() > 1 && x.amountCents() == best)).toList();
        boolean can = mine == null && !finished && (only != null ? only == me : !(direct && s == me));
        return new PacketDetail(p.id(), p.roomId(), s.id, s.displayName, str(s.avatarUrl), p.greeting(), yuan(p.cents()),
                p.count(), claims.size(), yuan(claims.stream().mapToLong(Claim::amountCents).sum()),
                finished ? "finished" : "active", direct, only != null, only == null ? 0 : only.id,
                only == null ? "" : only.displayName, mine == null ? "" : mine.amount(), mine != null, can, claims,
                finished, false);
    }

    /** A call the caller takes part in; ended calls are gone. */
    private CallState callOf(Http.Call c) {
        CallState s = calls.get(c.param("callId"));
        if (s == null || !c.user.equals(s.caller()) && !c.user.equals(s.callee())) throw Http.notFound("通话不存在或已结束");
        return s;
    }

    /** An authenticated route whose handler runs under the server's lock. */
    private void on(String method, String path, Http.Handler handler) {
        router.add(method, path, true, c -> {
            synchronized (this) {
                return handler.handle(c);
            }
        });
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static String yuan(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /** A positive amount in yuan with at most two decimals, as cents. */
    private static long cents(String amount) {
        try {
            long v = new BigDecimal(amount.trim()).movePointRight(2).longValueExact();
            if (v > 0) return v;
        } catch (RuntimeException e) {
            // not a number, or more than two decimals
        }
        throw Http.badRequest("金额无效");
    }

    private synchronized String userForToken(String token) {
        AccessToken t = accessTokens.get(token);
        if (t == null) return null;
        if (System.currentTimeMillis() >= t.expiresAt()) {
            accessTokens.remove(token);
            return null;
        }
        return t.username();
    }

    private Account account(Http.Call c) {
        Account a = accounts.get(c.user);
        if (a == null) throw new Http.ApiException(401, "UNAUTHORIZED", "未登录或登录已过期");
        return a;
    }

    private LoginResponse loginResponse(Account a) {
        return new LoginResponse(newAccessToken(a.username), newRefreshToken(a.username), a.id, a.username,
                matrixUserId(a), userInfo(a));
    }

    private UserInfo userInfo(Account a) {
        return new UserInfo(a.id, publicId(a), a.username, matrixUserId(a), "local",
                a.displayName, a.avatarUrl, false, privileged.contains(a.username));
    }

    private static String publicId(Account a) {
        return String.valueOf(100000 + a.id);
    }

    private static String matrixUserId(Account a) {
        return "@" + a.username + ":local";
    }

    private String newAccessToken(String username) {
        String token = randomToken();
        accessTokens.put(token, new AccessToken(username, System.currentTimeMillis() + accessTokenTtlMillis));
        return token;
    }

    private String newRefreshToken(String username) {
        String token = randomToken();
        refreshTokens.put(token, username);
        return token;
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hash(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    /**
     * Usage: StubServer [port (default 19086)] [inviteCode (default -Dstubserver.inviteCode or "invite")]
     * [home tab name] [home tab link]
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19086;
        String invite = args.length > 1 ? args[1] : System.getProperty("stubserver.inviteCode", "invite");
        StubServer server = new StubServer(invite);
        server.openingCents = args.length > 4 ? Long.parseLong(args[4]) : 0;
        server.start(port);
        if (args.length > 3 && !args[3].isEmpty()) server.setHomeTab(args[2], args[3]);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
    }
}
