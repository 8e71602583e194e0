/*
 * Stand-in for the game's own server, which is not rebuilt here. It answers the endpoints that
 * sync/ApiService.java calls, in the shapes that the app's callers read, from its own in-memory
 * state (users, passwords, tokens, scores, verses, ...), on 127.0.0.1 at a port chosen when it
 * starts. Each area of endpoints lives in its own *Routes class. Not part of the app.
 */
package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {

    /** One endpoint: gets the request, returns the body to send as JSON (200), or throws Reply. */
    public interface Handler {
        Object handle(Request request);
    }

    /** An answer other than 200 with a body, such as {"message": "..."} with 422. */
    public static class Reply extends RuntimeException {
        final int code;
        final Object body;

        public Reply(int code, Object body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> pathParams = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public final byte[] rawBody;
        public final String contentType;
        User user;
        String token;

        Request(String method, String path, byte[] rawBody, String contentType) {
            this.method = method;
            this.path = path;
            this.rawBody = rawBody;
            this.contentType = contentType;
        }

        /** The JSON body as an object; an empty body gives an empty object. */
        public JsonObject json() {
            String text = new String(rawBody, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        public int intParam(String name) {
            return Integer.parseInt(pathParams.get(name));
        }

        public int intQuery(String name, int fallback) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        /** The signed-in user; a request without a valid token was already answered 401. */
        public User user() {
            return user;
        }

        /** The token the signed-in request came with. */
        public String token() {
            return token;
        }
    }

    /** A player of the stand-in. */
    public static class User {
        public final int id;
        public String login;          // email or mobile that signs in
        public String password;
        public String name;
        public String middleName = "";
        public String phone = "";
        public String avatar = "";
        public String googleId;
        public int score = 0;
        public int lampCount = 10;
        public int maskCount = 1;
        public boolean isPremium = false;
        public String premiumDueDate = "";
        public Integer referrerId;
        public final Map<String, Object> extra = new HashMap<>();

        User(int id) {
            this.id = id;
        }

        public String email() {
            return login != null && login.contains("@") ? login : "";
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.open = open;
            this.handler = handler;
        }

        boolean matches(Request request, String[] segments) {
            if (!method.equals(request.method) || parts.length != segments.length) return false;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}")) {
                    params.put(parts[i].substring(1, parts[i].length() - 1), segments[i]);
                } else if (!parts[i].equals(segments[i])) {
                    return false;
                }
            }
            request.pathParams.putAll(params);
            return true;
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final List<Route> routes = new ArrayList<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Set<String> revokedTokens = new HashSet<>();
    private final Algorithm tokenKey;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;
    private int nextUserId = 1;

    public final AccountRoutes accounts;
    public final VerseRoutes verses;
    public final ForumRoutes forum;
    public final PrivateMessageRoutes privateMessages;
    public final MatchRoutes matches;
    public final ProfileRoutes profiles;
    public final LeaderboardRoutes leaderboards;
    public final StoreRoutes store;
    public final HistoryRoutes history;

    public GameServer() {
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        tokenKey = Algorithm.HMAC256(secret);
        accounts = new AccountRoutes(this);
        verses = new VerseRoutes(this);
        forum = new ForumRoutes(this);
        privateMessages = new PrivateMessageRoutes(this);
        matches = new MatchRoutes(this);
        profiles = new ProfileRoutes(this);
        leaderboards = new LeaderboardRoutes(this);
        store = new StoreRoutes(this);
        history = new HistoryRoutes(this);
    }

    /** Registers an endpoint that needs a signed-in user. Pattern example: "matches/{id}/status". */
    public void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    /** Registers an endpoint that anyone may call. */
    public void onOpen(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    public synchronized GameServer start() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** The base address for RetrofitClient.BASE_URL, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- users and tokens

    public synchronized User newUser(String login, String password, String name) {
        User user = new User(nextUserId++);
        user.login = login;
        user.password = password;
        user.name = name;
        users.put(user.id, user);
        return user;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized User userByLogin(String login) {
        if (login == null) return null;
        for (User user : users.values()) {
            if (login.trim().equalsIgnoreCase(user.login)) return user;
        }
        return null;
    }

    /** A JWT whose sub is the user's numeric id. */
    public String tokenFor(User user) {
        return JWT.create().withSubject(String.valueOf(user.id))
                .withIssuedAt(new java.util.Date())
                .withJWTId(Long.toHexString(random.nextLong()))
                .sign(tokenKey);
    }

    public synchronized void revoke(String token) {
        revokedTokens.add(token);
    }

    public SecureRandom random() {
        return random;
    }

    // ---------------------------------------------------------------- JSON helpers

    /** A JSON object from key/value pairs, in order. */
    public static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static Reply error(int code, String message) {
        return new Reply(code, obj("status", false, "message", message, "code", code));
    }

    public static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value instanceof JsonNull ? null : value.getAsString();
    }

    public static int num(JsonObject json, String key, int fallback) {
        JsonElement value = json.get(key);
        return value == null || value instanceof JsonNull ? fallback : value.getAsInt();
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange exchange) throws IOException {
        int code;
        Object body;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Request request = new Request(exchange.getRequestMethod(), path,
                    exchange.getRequestBody().readAllBytes(),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    request.query.put(key, value);
                }
            }
            String[] segments = path.split("/");
            Route route = null;
            for (Route candidate : routes) {
                if (candidate.matches(request, segments)) {
                    route = candidate;
                    break;
                }
                request.pathParams.clear();
            }
            if (route == null) {
                throw error(404, "مسیر پیدا نشد");
            }
            synchronized (this) {
                if (!route.open) {
                    request.user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                    request.token = exchange.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length()).trim();
                }
                body = route.handler.handle(request);
            }
            code = 200;
        } catch (Reply reply) {
            code = reply.code;
            body = reply.body;
        } catch (RuntimeException e) {
            code = 500;
            body = obj("status", false, "message", "خطای داخلی: " + e);
        }
        // A handler's byte[] is an image file (an uploaded avatar), sent as it is.
        byte[] bytes = body instanceof byte[] ? (byte[]) body
                : body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/jpeg" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private User authenticate(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            throw error(401, "ابتدا وارد حساب کاربری شوید");
        }
        String token = header.substring("Bearer ".length()).trim();
        try {
            int id = Integer.parseInt(JWT.require(tokenKey).build().verify(token).getSubject());
            User user = users.get(id);
            if (user == null || revokedTokens.contains(token)) {
                throw error(401, "نشست شما منقضی شده است");
            }
            return user;
        } catch (JWTVerificationException | NumberFormatException e) {
            throw error(401, "نشست شما منقضی شده است");
        }
    }

    /** Starts a stand-in on its own and prints its address, until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        GameServer server = new GameServer().start();
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
