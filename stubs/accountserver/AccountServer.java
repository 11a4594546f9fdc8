// Stand-in for the account server the SDK talks to: in memory, for tests and local runs;
// not the real service.
//
// Everything lives in maps guarded by this object's lock; rules (captcha and SMS limits,
// code expiry, token rotation, consent, one-time auth codes) are really checked.
// Plain Java 8 + Gson. Run: java -cp <classes>:<gson.jar> accountserver.AccountServer [port]
package accountserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountServer {

    // ---- time windows and limits -------------------------------------------------------

    public static final long CAPTCHA_WINDOW = 60 * 60 * 1000L;          // captchaMax per scene per hour
    public static final long SMS_RESEND_INTERVAL = 60 * 1000L;          // one SMS per phone+scene per minute
    public static final long SMS_DAILY_WINDOW = 24 * 60 * 60 * 1000L;   // smsDailyMax per phone+scene per day
    public static final long SMS_CODE_TTL = 10 * 60 * 1000L;            // an SMS code is valid 10 minutes
    public static final long AUTH_CODE_TTL = 5 * 60 * 1000L;            // an OAuth code is valid 5 minutes
    public static final long ACCESS_TOKEN_TTL = 2 * 60 * 60 * 1000L;    // an access token is valid 2 hours
    public static final long MAX_AVATAR_BYTES = 5L * 1024 * 1024;
    public static final List<String> SCENES = Arrays.asList("LOGIN", "BIND", "RESET_PASSWORD");
    public static final List<String> AVATAR_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "webp");

    /** Limits a test may lower (or raise) before making requests. */
    public volatile int captchaMax = 10;
    public volatile int smsDailyMax = 5;
    public volatile long smsResendInterval = SMS_RESEND_INTERVAL;

    // ---- state (all guarded by "this") ---------------------------------------------------

    private static final class Account {
        final String id;
        String nickname, username, avatarUrl = "", email = "", phone = "", password;
        final Set<String> fingers = new LinkedHashSet<>();
        final Map<Integer, String> thirds = new TreeMap<>();   // thirdType -> thirdId

        Account(String id) { this.id = id; }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("xuanniaoId", id);
            o.addProperty("nickname", nickname);
            o.addProperty("username", username);
            o.addProperty("avatarUrl", avatarUrl);
            o.addProperty("email", email);
            o.addProperty("phone", phone);
            return o;
        }
    }

    /** A login session: one live refresh token, any number of access tokens pointing at it. */
    private static final class Session {
        final String accountId;
        String refreshToken;
        Session(String accountId) { this.accountId = accountId; }
    }

    private static final class Access {
        final Session session;
        long expiresAt;
        Access(Session session, long expiresAt) { this.session = session; this.expiresAt = expiresAt; }
    }

    private static final class Captcha {
        final String code;
        boolean used;
        Captcha(String code) { this.code = code; }
    }

    private static final class SmsSend {
        final String code, ticket;
        final long sentAt;
        boolean verified, used;
        SmsSend(String code, String ticket, long sentAt) { this.code = code; this.ticket = ticket; this.sentAt = sentAt; }
    }

    private static final class Client {
        final String appSign, pkgName;
        Client(String appSign, String pkgName) { this.appSign = appSign; this.pkgName = pkgName; }
    }

    private static final class AuthCode {
        final String clientId, accountId, scope, redirectUri;
        final long expiresAt;
        boolean used;
        AuthCode(String clientId, String accountId, String scope, String redirectUri, long expiresAt) {
            this.clientId = clientId; this.accountId = accountId; this.scope = scope;
            this.redirectUri = redirectUri; this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> accountByPhone = new HashMap<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<>();
    private final Map<String, Captcha> captchas = new HashMap<>();            // ticket -> captcha
    private final Map<String, Deque<Long>> captchaTimes = new HashMap<>();    // scene -> issue times
    private final Map<String, SmsSend> smsLatest = new HashMap<>();           // phone|scene -> last send
    private final Map<String, Deque<Long>> smsTimes = new HashMap<>();        // phone|scene -> send times
    private final Map<String, String> lastSmsByPhone = new HashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Set<String>> consents = new HashMap<>();        // clientId|accountId -> scopes
    private final Map<String, AuthCode> authCodes = new HashMap<>();
    private final Map<String, String> clientTokens = new HashMap<>();         // client token -> openId
    private final Map<String, String> thirdOwners = new HashMap<>();          // type|thirdId -> accountId
    private final Map<String, List<String>> addresses = new HashMap<>();      // phone -> addresses
    private final Map<String, String> cloudConfig = new LinkedHashMap<>();
    private final Map<String, String> policies = new HashMap<>();
    private long nextAccountNumber = 10000001L;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    public AccountServer() {
        cloudConfig.put("login_phone_enabled", "true");
        cloudConfig.put("avatar_max_bytes", String.valueOf(MAX_AVATAR_BYTES));
        policies.put("en-US", "Privacy policy (test server): this service is for tests only and keeps no real data.");
        policies.put("zh-CN", "\u9690\u79c1\u653f\u7b56\uff08\u6d4b\u8bd5\u670d\u52a1\u5668\uff09\uff1a"
                + "\u672c\u670d\u52a1\u4ec5\u7528\u4e8e\u6d4b\u8bd5\uff0c\u4e0d\u4fdd\u5b58\u771f\u5b9e\u6570\u636e\u3002");
        policies.put("fr-FR", "Politique de confidentialit\u00e9 (serveur de test) : ce service sert aux tests"
                + " et ne garde aucune donn\u00e9e r\u00e9elle.");

        route("/sdk/verification/acquire-captcha", false, (r, s) -> acquireCaptcha(r));
        route("/sdk/verification/acquire-code", false, (r, s) -> acquireCode(r));
        route("/sdk/verification/verify-code", false, (r, s) -> verifyCode(r));
        route("/sdk/login/login-by-verificationcode", false, (r, s) -> loginByCode(r));
        route("/sdk/login/refresh-token", false, (r, s) -> refreshToken(r));
        route("/sdk/login/logout", true, (r, s) -> { endSession(s); return new JsonObject(); });
        route("/sdk/account/get-profile", true, (r, s) -> account(s).toJson());
        route("/sdk/account/update-profile", true, (r, s) -> updateProfile(r, account(s)));
        route("/sdk/account/generate-avatar-url", true, (r, s) -> avatarUrl(r));
        route("/sdk/account/bind-phone-email", true, (r, s) -> bindPhone(r, account(s)));
        route("/sdk/password/verify", true, (r, s) -> verifyPassword(r, account(s)));
        route("/sdk/password/reset", false, (r, s) -> resetPassword(r));
        route("/sdk/password/new", true, (r, s) -> { account(s).password = need(r, "password"); return new JsonObject(); });
        route("/sdk/login/finger-bind", true, (r, s) -> fingerBind(r, account(s)));
        route("/sdk/login/finger-unbind", true, (r, s) -> fingerUnbind(r, account(s)));
        route("/app/address/list", true, (r, s) -> addressList(account(s)));
        route("/app/policy/get", false, (r, s) -> policy(r));
        route("/app/cloud/config", false, (r, s) -> cloudConfig());
        route("/app/account/third-list", true, (r, s) -> thirdList(account(s)));
        route("/app/account/third-bind", true, (r, s) -> thirdBind(r, account(s)));
        route("/app/account/third-unbind", true, (r, s) -> thirdUnbind(r, account(s)));
        route("/client/token", false, (r, s) -> clientToken(r));   // reached as /client/token-crypt
    }

    // ---- lifecycle -------------------------------------------------------------------------

    /** Binds 127.0.0.1 on the given port (0 = any free port) and returns the port. */
    public synchronized int start(int port) {
        if (server != null) throw new IllegalStateException("already started");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "account-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized String baseUrl() { return "http://127.0.0.1:" + port; }

    public static void main(String[] args) throws InterruptedException {
        AccountServer s = new AccountServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 3) s.registerClient(args[1], args[2], args[3]);   // an app that may authorize
        System.out.println(s.baseUrl());
        new CountDownLatch(1).await();   // the HTTP threads are daemons: keep the JVM alive
    }

    // ---- test hooks ------------------------------------------------------------------------

    public synchronized String lastSmsCode(String phone) { return lastSmsByPhone.get(phone); }

    public synchronized String captchaCode(String ticket) {
        Captcha c = captchas.get(ticket);
        return c == null ? null : c.code;
    }

    /** Every access token issued so far becomes expired; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        long past = now() - 1;
        for (Access a : accessTokens.values()) a.expiresAt = Math.min(a.expiresAt, past);
    }

    public synchronized void registerClient(String clientId, String appSign, String pkgName) {
        clients.put(clientId, new Client(appSign, pkgName));
    }

    public synchronized void setCloudConfig(String key, String value) { cloudConfig.put(key, value); }

    public synchronized void addAddress(String phone, String address) {
        addresses.computeIfAbsent(phone, k -> new ArrayList<>()).add(address);
    }

    public synchronized String accountIdOf(String phone) { return accountByPhone.get(phone); }

    // ---- HTTP plumbing ---------------------------------------------------------------------

    private interface Endpoint { JsonObject call(JsonObject request, Session session); }

    private static final class Route {
        final boolean auth;
        final Endpoint endpoint;
        Route(boolean auth, Endpoint endpoint) { this.auth = auth; this.endpoint = endpoint; }
    }

    private void route(String path, boolean auth, Endpoint e) { routes.put(path, new Route(auth, e)); }

    /** A failed request: the error code, its message, and for limits the time the limit ends. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Long endTime;
        ApiError(int code, String message) { this(code, message, null); }
        ApiError(int code, String message, Long endTime) {
            super(message, null, false, false);
            this.code = code;
            this.endTime = endTime;
        }
        int httpStatus() { return code == 40055 ? 401 : code == 404 ? 404 : code == 405 ? 405 : 400; }
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("message", getMessage());
            if (endTime != null) {
                JsonObject ext = new JsonObject();
                ext.addProperty("endTime", endTime);
                o.add("errorExtend", ext);
            }
            return o;
        }
    }

    private static ApiError bad(String message) { return new ApiError(400001, message); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject out;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("-crypt")) path = path.substring(0, path.length() - "-crypt".length());
            String method = ex.getRequestMethod();
            if (path.equals("/oauth/authorize")) {
                if (!"GET".equals(method)) throw new ApiError(405, "method not allowed");
                out = authorize(parseQuery(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders());
            } else {
                Route route = routes.get(path);
                if (route == null) throw new ApiError(404, "not found");
                if (!"POST".equals(method)) throw new ApiError(405, "method not allowed");
                JsonObject request = parseBody(ex.getRequestBody());
                String bearer = bearer(ex.getRequestHeaders());
                JsonObject result;
                synchronized (this) {
                    Session session = route.auth ? authenticate(bearer) : null;
                    result = route.endpoint.call(request, session);
                }
                out = new JsonObject();
                out.addProperty("code", 0);
                out.addProperty("message", "success");
                for (Map.Entry<String, JsonElement> e : result.entrySet()) out.add(e.getKey(), e.getValue());
            }
        } catch (ApiError e) {
            status = e.httpStatus();
            out = e.toJson();
        } catch (RuntimeException e) {
            status = 500;
            out = new JsonObject();
            out.addProperty("code", 500);
            out.addProperty("message", "internal error: " + e);
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The request object: the raw body, or its "data" member when the body is an envelope. */
    private static JsonObject parseBody(InputStream in) {
        String text;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (text.isEmpty()) return new JsonObject();
        JsonElement body;
        try {
            body = JsonParser.parseString(text);
        } catch (JsonParseException e) {
            throw bad("malformed JSON body");
        }
        if (!body.isJsonObject()) throw bad("request body must be a JSON object");
        JsonObject o = body.getAsJsonObject();
        JsonElement data = o.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : o;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                q.put(k, v);
            }
        }
        return q;
    }

    private static String bearer(Headers h) {
        String v = h.getFirst("Authorization");
        if (v == null) return null;
        v = v.trim();
        return v.regionMatches(true, 0, "Bearer ", 0, 7) ? v.substring(7).trim() : v;
    }

    private Session authenticate(String token) {
        Access a = token == null ? null : accessTokens.get(token);
        if (a == null || now() >= a.expiresAt) throw new ApiError(40055, "access token expired");
        return a.session;
    }

    private Account account(Session s) { return accounts.get(s.accountId); }

    /** A member as a trimmed string (numbers and booleans too), or null when absent/null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static String need(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null || v.isEmpty()) throw bad(key + " is required");
        return v;
    }

    private static long number(JsonObject o, String key) {
        try {
            return Long.parseLong(need(o, key));
        } catch (NumberFormatException e) {
            throw bad(key + " must be an integer");
        }
    }

    private static String scene(JsonObject r) {
        String scene = need(r, "sceneCode");
        if (!SCENES.contains(scene)) throw bad("unknown sceneCode " + scene + ", expected one of " + SCENES);
        return scene;
    }

    private static long now() { return System.currentTimeMillis(); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Drops times that left the window; if {@code max} are still inside it, fails with the
     * time at which one more would be allowed.
     */
    private static void checkLimit(Deque<Long> times, int max, long window, long now, int code, String message) {
        while (!times.isEmpty() && times.peekFirst() <= now - window) times.pollFirst();
        if (times.size() < max) return;
        if (max <= 0 || times.isEmpty()) throw new ApiError(code, message, now + window);
        Iterator<Long> it = times.iterator();
        for (int i = 0; i < times.size() - max; i++) it.next();
        throw new ApiError(code, message, it.next() + window);
    }

    // ---- verification ----------------------------------------------------------------------

    private JsonObject acquireCaptcha(JsonObject r) {
        String scene = scene(r);
        long now = now();
        Deque<Long> times = captchaTimes.computeIfAbsent(scene, k -> new ArrayDeque<>());
        checkLimit(times, captchaMax, CAPTCHA_WINDOW, now, 400407, "too many captcha requests");
        times.addLast(now);
        String code = String.format("%04d", random.nextInt(10000));
        String ticket = hex(16);
        captchas.put(ticket, new Captcha(code));
        JsonObject o = new JsonObject();
        o.addProperty("captchaTicket", ticket);
        o.addProperty("captchaBase64", Base64.getEncoder().encodeToString(captchaPng(code)));
        return o;
    }

    private JsonObject acquireCode(JsonObject r) {
        String phone = need(r, "phone");
        String scene = scene(r);
        String ticket = str(r, "captchaTicket");
        String typed = str(r, "captchaCode");
        Captcha captcha = ticket == null ? null : captchas.get(ticket);
        boolean captchaOk = captcha != null && !captcha.used && typed != null && captcha.code.equalsIgnoreCase(typed);
        if (!captchaOk) {
            if (captcha != null) captcha.used = true;     // a wrong answer spends it; a right one stays good for resends
            throw new ApiError(400100, "captcha error");
        }

        String key = phone + "|" + scene;
        long now = now();
        SmsSend last = smsLatest.get(key);
        if (last != null && now - last.sentAt < smsResendInterval) {
            throw new ApiError(400409, "code sent too recently", last.sentAt + smsResendInterval);
        }
        Deque<Long> times = smsTimes.computeIfAbsent(key, k -> new ArrayDeque<>());
        checkLimit(times, smsDailyMax, SMS_DAILY_WINDOW, now, 400408, "too many codes sent today");
        times.addLast(now);

        SmsSend send = new SmsSend(String.format("%06d", random.nextInt(1000000)), hex(16), now);
        smsLatest.put(key, send);
        lastSmsByPhone.put(phone, send.code);
        System.out.println("SMS to " + phone + ": " + send.code);
        JsonObject o = new JsonObject();
        o.addProperty("ticket", send.ticket);
        return o;
    }

    /** The latest send for phone+scene if it is unused, unexpired, and matches the ticket when one is given. */
    private SmsSend pendingSms(String phone, String scene, String ticket) {
        SmsSend s = smsLatest.get(phone + "|" + scene);
        if (s == null || s.used || now() - s.sentAt >= SMS_CODE_TTL) return null;
        if (ticket != null && !ticket.isEmpty() && !ticket.equals(s.ticket)) return null;
        return s;
    }

    private static boolean codeMatches(SmsSend s, String code) { return s != null && s.code.equals(code); }

    private JsonObject verifyCode(JsonObject r) {
        String phone = need(r, "phone");
        SmsSend s = pendingSms(phone, scene(r), str(r, "ticket"));
        if (!codeMatches(s, str(r, "verificationCode"))) throw new ApiError(400100, "verification code error");
        s.verified = true;
        return new JsonObject();
    }

    // ---- login and tokens ------------------------------------------------------------------

    private JsonObject loginByCode(JsonObject r) {
        String phone = need(r, "phone");
        SmsSend s = pendingSms(phone, "LOGIN", str(r, "ticket"));
        if (!codeMatches(s, str(r, "verificationCode"))) throw bad("verification code error");
        s.used = true;
        String id = accountByPhone.get(phone);
        Account a = id == null ? null : accounts.get(id);
        if (a == null) {
            a = new Account("xn" + nextAccountNumber++);
            a.username = phone;
            a.phone = phone;
            a.nickname = "User" + phone.substring(Math.max(0, phone.length() - 4));
            accounts.put(a.id, a);
            accountByPhone.put(phone, a.id);
        }
        JsonObject o = new JsonObject();
        o.add("sdkToken", issueTokens(new Session(a.id)));
        o.add("account", a.toJson());
        return o;
    }

    /** Gives the session a new refresh token (the old one stops working) and a new access token. */
    private JsonObject issueTokens(Session s) {
        if (s.refreshToken != null) sessionsByRefresh.remove(s.refreshToken);
        s.refreshToken = "rt_" + hex(24);
        sessionsByRefresh.put(s.refreshToken, s);
        String access = "at_" + hex(24);
        accessTokens.put(access, new Access(s, now() + ACCESS_TOKEN_TTL));
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", access);
        o.addProperty("refreshToken", s.refreshToken);
        return o;
    }

    private JsonObject refreshToken(JsonObject r) {
        String token = str(r, "refreshToken");
        Session s = token == null ? null : sessionsByRefresh.get(token);
        if (s == null) throw new ApiError(400006, "refresh token invalid");
        return issueTokens(s);
    }

    private void endSession(Session s) {
        sessionsByRefresh.remove(s.refreshToken);
        accessTokens.values().removeIf(a -> a.session == s);
    }

    private void endAllSessions(String accountId) {
        sessionsByRefresh.values().removeIf(s -> s.accountId.equals(accountId));
        accessTokens.values().removeIf(a -> a.session.accountId.equals(accountId));
    }

    // ---- account -----------------------------------------------------------------------------

    private static JsonObject updateProfile(JsonObject r, Account a) {
        if (str(r, "nickname") != null) a.nickname = str(r, "nickname");
        if (str(r, "username") != null) a.username = str(r, "username");
        if (str(r, "avatarUrl") != null) a.avatarUrl = str(r, "avatarUrl");
        if (str(r, "email") != null) a.email = str(r, "email");
        return a.toJson();
    }

    private JsonObject avatarUrl(JsonObject r) {
        String ext = str(r, "extension");
        ext = ext == null ? "" : ext.toLowerCase().replaceFirst("^\\.", "");
        if (!AVATAR_EXTENSIONS.contains(ext)) throw bad("extension must be one of " + AVATAR_EXTENSIONS);
        long size = number(r, "byteCount");
        if (size <= 0 || size > MAX_AVATAR_BYTES) {
            throw bad("byteCount must be between 1 and " + MAX_AVATAR_BYTES + " (5 MiB), got " + size);
        }
        String name = hex(16) + "." + ext;
        JsonObject o = new JsonObject();
        o.addProperty("uploadUrl", baseUrl() + "/upload/avatar/" + name);
        o.addProperty("avatarUrl", baseUrl() + "/avatar/" + name);
        return o;
    }

    private JsonObject bindPhone(JsonObject r, Account a) {
        String phone = need(r, "phone");
        String owner = accountByPhone.get(phone);
        if (owner != null && !owner.equals(a.id)) throw new ApiError(400100, "phone already bound to another account");
        SmsSend s = pendingSms(phone, "BIND", str(r, "ticket"));
        if (!codeMatches(s, str(r, "verificationCode"))) throw bad("verification code error");
        s.used = true;
        if (a.id.equals(accountByPhone.get(a.phone))) accountByPhone.remove(a.phone);
        a.phone = phone;
        accountByPhone.put(phone, a.id);
        return new JsonObject();
    }

    private static JsonObject verifyPassword(JsonObject r, Account a) {
        String password = str(r, "password");
        if (a.password == null || !a.password.equals(password)) throw new ApiError(400003, "password error");
        return new JsonObject();
    }

    private JsonObject resetPassword(JsonObject r) {
        String phone = need(r, "phone");
        SmsSend s = pendingSms(phone, "RESET_PASSWORD", str(r, "ticket"));
        if (s == null || !(s.verified || codeMatches(s, str(r, "verificationCode")))) {
            throw bad("verification code error");
        }
        String id = accountByPhone.get(phone);
        if (id == null) throw bad("no account for this phone");
        String password = need(r, "password");
        s.used = true;
        accounts.get(id).password = password;
        endAllSessions(id);
        return new JsonObject();
    }

    private static JsonObject fingerBind(JsonObject r, Account a) {
        a.fingers.add(need(r, "fingerId"));
        return new JsonObject();
    }

    private static JsonObject fingerUnbind(JsonObject r, Account a) {
        if (!a.fingers.remove(str(r, "fingerId"))) throw new ApiError(400002, "finger not bound");
        return new JsonObject();
    }

    private JsonObject addressList(Account a) {
        JsonArray list = new JsonArray();
        for (String address : addresses.getOrDefault(a.phone, Collections.<String>emptyList())) list.add(address);
        JsonObject o = new JsonObject();
        o.add("addresses", list);
        return o;
    }

    private JsonObject policy(JsonObject r) {
        String language = str(r, "language");
        String content = language == null ? null : policies.get(language);
        if (content == null) throw new ApiError(400404, "no policy for language " + language);
        JsonObject o = new JsonObject();
        o.addProperty("language", language);
        o.addProperty("content", content);
        return o;
    }

    private JsonObject cloudConfig() {
        JsonObject config = new JsonObject();
        for (Map.Entry<String, String> e : cloudConfig.entrySet()) config.addProperty(e.getKey(), e.getValue());
        JsonObject o = new JsonObject();
        o.add("config", config);
        return o;
    }

    // ---- third-party accounts ----------------------------------------------------------------

    private static int thirdType(JsonObject r) {
        long type = number(r, "thirdType");
        if (type != 1 && type != 2) throw bad("thirdType must be 1 or 2");
        return (int) type;
    }

    private static JsonObject thirdList(Account a) {
        JsonArray list = new JsonArray();
        for (Integer type : a.thirds.keySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("thirdType", type);
            list.add(t);
        }
        JsonObject o = new JsonObject();
        o.add("tripartite", list);
        return o;
    }

    private JsonObject thirdBind(JsonObject r, Account a) {
        int type = thirdType(r);
        String thirdId = need(r, "thirdId");
        String key = type + "|" + thirdId;
        String owner = thirdOwners.get(key);
        if (owner != null && !owner.equals(a.id)) throw new ApiError(400010, "third-party account bound to another account");
        String previous = a.thirds.put(type, thirdId);     // binding again replaces this type's id
        if (previous != null) thirdOwners.remove(type + "|" + previous);
        thirdOwners.put(key, a.id);
        return new JsonObject();
    }

    private JsonObject thirdUnbind(JsonObject r, Account a) {
        int type = thirdType(r);
        String previous = a.thirds.remove(type);
        if (previous == null) throw new ApiError(400011, "third-party account not bound");
        thirdOwners.remove(type + "|" + previous);
        return new JsonObject();
    }

    // ---- OAuth for third-party clients -------------------------------------------------------

    /** GET /oauth/authorize: always HTTP 200, errors in the body. */
    private synchronized JsonObject authorize(Map<String, String> q, Headers h) {
        Session session;
        try {
            session = authenticate(bearer(h));
        } catch (ApiError e) {
            return e.toJson();
        }
        String clientId = q.get("client_id");
        Client c = clientId == null ? null : clients.get(clientId);
        if (c == null || !c.appSign.equals(h.getFirst("AppSign")) || !c.pkgName.equals(h.getFirst("AppPackage"))
                || !clientId.equals(h.getFirst("Client-ID"))) {
            JsonObject o = new JsonObject();
            o.addProperty("errorCode", 40101);
            o.addProperty("error_description", "invalid client");
            return o;
        }
        String scope = q.getOrDefault("scope", "");
        Set<String> requested = new LinkedHashSet<>();
        for (String name : scope.split("[\\s,]+")) if (!name.isEmpty()) requested.add(name);
        Set<String> granted = consents.computeIfAbsent(clientId + "|" + session.accountId, k -> new HashSet<>());
        Set<String> missing = new LinkedHashSet<>(requested);
        missing.removeAll(granted);

        JsonObject o = new JsonObject();
        o.addProperty("state", q.get("state"));
        if (!missing.isEmpty()) {
            if (!"true".equals(q.get("consent"))) {
                JsonArray names = new JsonArray();
                for (String name : missing) names.add(name);
                o.add("scopes", names);
                return o;
            }
            granted.addAll(missing);
        }
        String code = "ac_" + hex(16);
        authCodes.put(code, new AuthCode(clientId, session.accountId, String.join(" ", requested),
                q.get("redirect_uri"), now() + AUTH_CODE_TTL));
        o.addProperty("code", code);
        o.addProperty("open_id", openId(clientId, session.accountId));
        return o;
    }

    /** Stable, non-numeric id of an account as seen by one client. */
    private static String openId(String clientId, String accountId) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((clientId + "|" + accountId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("op_");
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject clientToken(JsonObject r) {
        String code = str(r, "code");
        AuthCode ac = code == null ? null : authCodes.get(code);
        if (!"authorization_code".equals(str(r, "grantType")) || ac == null || ac.used
                || now() >= ac.expiresAt || !ac.clientId.equals(str(r, "clientId"))) {
            throw new ApiError(40102, "invalid code");
        }
        ac.used = true;
        String openId = openId(ac.clientId, ac.accountId);
        String access = "cat_" + hex(24);
        String refresh = "crt_" + hex(24);
        clientTokens.put(access, openId);
        clientTokens.put(refresh, openId);
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", access);
        o.addProperty("refreshToken", refresh);
        o.addProperty("openId", openId);
        return o;
    }

    // ---- captcha image -----------------------------------------------------------------------

    // Seven-segment bars {x, y, width, height} inside an 18x32 cell: a, b, c, d, e, f, g.
    private static final int[][] SEGMENTS = {
            {0, 0, 18, 4}, {14, 0, 4, 16}, {14, 16, 4, 16}, {0, 28, 18, 4},
            {0, 16, 4, 16}, {0, 0, 4, 16}, {0, 14, 18, 4}};
    // Which segments each digit lights (bit 0 = a ... bit 6 = g).
    private static final int[] DIGIT_SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** A PNG of the digits drawn as seven-segment bars over light noise (no fonts needed). */
    private byte[] captchaPng(String code) {
        BufferedImage img = new BufferedImage(128, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(230 + random.nextInt(26), 230 + random.nextInt(26), 230 + random.nextInt(26)));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < 60; i++) {
            g.setColor(new Color(150 + random.nextInt(80), 150 + random.nextInt(80), 150 + random.nextInt(80)));
            g.fillRect(random.nextInt(128), random.nextInt(48), 2, 2);
        }
        for (int i = 0; i < 3; i++) {
            g.setColor(new Color(120 + random.nextInt(80), 120 + random.nextInt(80), 120 + random.nextInt(80)));
            g.drawLine(random.nextInt(128), random.nextInt(48), random.nextInt(128), random.nextInt(48));
        }
        for (int i = 0; i < code.length(); i++) {
            int x = 10 + i * 28 + random.nextInt(4);
            int y = 6 + random.nextInt(8);
            g.setColor(new Color(random.nextInt(100), random.nextInt(100), random.nextInt(100)));
            int lit = DIGIT_SEGMENTS[code.charAt(i) - '0'];
            for (int s = 0; s < SEGMENTS.length; s++) {
                if ((lit & (1 << s)) != 0) {
                    int[] b = SEGMENTS[s];
                    g.fillRect(x + b[0], y + b[1], b[2], b[3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
