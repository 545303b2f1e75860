// Stand-in server for the app's API, for tests and the start command.
// In-memory accounts, bearer tokens, a per-user event log (pts) and the SSE event stream.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class StubServer {
    private static final long KEEP_ALIVE_SECONDS = 20;
    private static final String STOP = new String("stop"); // compared by identity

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

    private static final class Account {
        final long id;
        final String username;
        final byte[] salt;
        final byte[] hash;
        String displayName;
        String avatarUrl;
        final List<UpdateEvent> events = new ArrayList<>(); // events.get(i) has pts i + 1
        final List<BlockingQueue<String>> streams = new ArrayList<>();

        Account(long id, String username, byte[] salt, byte[] hash) {
            this.id = id;
            this.username = username;
            this.salt = salt;
            this.hash = hash;
            this.displayName = username;
        }
    }

    private final String inviteCode;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>(); // token -> username
    private long accessTokenTtlMillis = Duration.ofHours(1).toMillis();
    private long nextUserId = 1;
    private final Http.Router router = new Http.Router(this::userForToken);
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(String inviteCode) {
        this.inviteCode = inviteCode;
        router.add("POST", "api/auth/register", false, this::register);
        router.add("POST", "api/auth/login", false, this::login);
        router.add("POST", "api/auth/refresh", false, this::refresh);
        router.add("GET", "api/auth/me", true, c -> userInfo(account(c)));
        router.add("PUT", "api/auth/me", true, this::updateMe);
        router.add("GET", "api/updates", true, this::updates);
        router.add("GET", "api/events/stream", true, this::stream);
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

    /** Lifetime of access tokens issued from now on. */
    public synchronized void setAccessTokenLifetime(Duration lifetime) {
        accessTokenTtlMillis = lifetime.toMillis();
    }

    /** Invalidates every current access token (refresh tokens stay valid), to force the refresh path. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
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
        return new UserInfo(a.id, String.valueOf(100000 + a.id), a.username, matrixUserId(a), "local",
                a.displayName, a.avatarUrl, false, false);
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

    /** Usage: StubServer [port (default 19086)] [inviteCode (default -Dstubserver.inviteCode or "invite")] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19086;
        String invite = args.length > 1 ? args[1] : System.getProperty("stubserver.inviteCode", "invite");
        StubServer server = new StubServer(invite).start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
    }
}
