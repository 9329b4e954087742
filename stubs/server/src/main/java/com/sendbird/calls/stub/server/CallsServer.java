/*
 * Stand-in for the calls server (REST + WebSocket + push queue), for running the SDK on one machine.
 *
 * One loopback port serves plain HTTP/1.1 and WebSocket upgrades. State is kept in memory only. Every reply
 * is computed from the request and the state; error bodies are {"error":true,"code":..,"message":..}.
 *
 * Start: `java -cp ... com.sendbird.calls.stub.server.CallsServer PORT` (0 = any free port); it prints one
 * line "CallsServer listening on HOST port N" and runs until killed. In-process: new CallsServer(port).start(),
 * getPort(), stop().
 *
 * SDK paths (matched from the "/v1/" segment on, so any prefix before it is accepted):
 *   POST   /v1/users/{user_id}/login                       login; reply {user, sbcall_session_token}
 *   GET    /v1/users/{user_id}/calls                       direct call logs (role, end_result, limit, next)
 *   POST   /v1/users/{user_id}/push/{type}                 register push token {token, is_unique}
 *   PUT    /v1/users/{user_id}/push/{type}/{token}         push device info
 *   DELETE /v1/users/{user_id}/push/{type}/{token}         unregister one token
 *   DELETE /v1/users/{user_id}/push/{type}                 unregister all tokens of the type
 *   POST   /v1/action/direct_call                          a direct-call envelope (same as over the socket)
 *   GET    /v1/direct_calls/missed_signal[?call_ids=a,b]   missed-signal replay
 *   PUT    /v1/direct_calls/{call_id}/custom_items         upsert call custom items
 *   DELETE /v1/direct_calls/{call_id}/custom_items         delete call custom items (keys, or all)
 *   POST   /v1/direct_calls/{call_id}/summary              call summary (stored)
 *   POST   /v1/sdk/logs | /v1/sdk/debug_logs               stats and debug log uploads (stored)
 *   POST   /v1/sdk/push_delivery                           push delivery ack
 *   /v1/rooms/...                                          rooms, see Rooms
 * WebSocket: an upgrade request on any path, query sendbird_app_id, sbcall_session_token, sbcall_client_id.
 *
 * Paths of the stand-in itself (matched from the "/stub/" segment on), for tests and the example:
 *   GET    /stub/push/{token}[?wait_ms=N]        drains the push queue of a registered token:
 *                                                {"token":..,"messages":[{"sendbird_call":"<json>"},..]};
 *                                                with wait_ms it waits up to N ms for a first message.
 *                                                Each message is the data map an app hands to
 *                                                SendBirdCall.handleFirebaseMessageData.
 *   POST   /stub/users/{user_id}/upload_logs[?log_level=debug]
 *                                                sends the UTIL/log push to the user (sockets and push queues)
 *   PUT    /stub/users/{user_id}                 creates or updates a user {access_token?, nickname?,
 *                                                profile_url?, metadata?}; a set access_token is then
 *                                                required at login
 *   GET    /stub/uploads/{user_id}               what the user's clients uploaded: debug_logs, stats_logs,
 *                                                summaries, push_deliveries
 */
package com.sendbird.calls.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Accepts loopback connections on a daemon thread and serves each on a pooled thread that reads
 * HTTP/1.1 requests until the peer closes, asks to close, or upgrades to WebSocket. HTTP requests
 * are routed by the segments after /v1/ or /stub/ under lock, with ApiError and other runtime
 * exceptions turned into JSON error replies. Socket messages go with their Conn to DirectCalls,
 * whose reply is sent under the same lock. DirectCalls and Rooms call back into the delivery
 * helpers, which write to sockets or queue pushes that drainPushQueue hands out. A timer calls
 * rooms.checkAlive each second; start must precede getPort.
 */
public final class CallsServer {
    private static final int MAX_UPLOADS_KEPT = 200;

    /** All state is guarded by this lock. */
    final Object lock = new Object();

    private final int requestedPort;
    private ServerSocket serverSocket;
    private ExecutorService connectionPool;
    private ScheduledExecutorService timer;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private volatile boolean running;
    private long lastNow;

    final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Open sockets by client id. */
    private final Map<String, Conn> sockets = new HashMap<>();
    private final Map<String, PushToken> pushTokens = new LinkedHashMap<>();
    private final Map<String, Deque<JsonObject>> pushQueues = new HashMap<>();
    /** push_tracking_id -> [vier_key, token, user id, key] of each queued push. */
    private final Map<String, String[]> pushTracking = new HashMap<>();
    private final Map<String, Uploads> uploads = new HashMap<>();

    final DirectCalls directCalls = new DirectCalls(this);
    final Rooms rooms = new Rooms(this);

    public CallsServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 0;
        CallsServer server = new CallsServer(port);
        server.start();
        System.out.println("CallsServer listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                + " port " + server.getPort());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    public synchronized CallsServer start() throws IOException {
        if (running) {
            return this;
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        connectionPool = Executors.newCachedThreadPool(r -> daemon(r, "calls-server-connection"));
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "calls-server-timer"));
        timer.scheduleWithFixedDelay(() -> {
            synchronized (lock) {
                rooms.checkAlive(now());
            }
        }, 1, 1, TimeUnit.SECONDS);
        running = true;
        Thread acceptor = daemon(this::acceptLoop, "calls-server-accept");
        acceptor.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        for (Socket socket : openSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        if (connectionPool != null) {
            connectionPool.shutdownNow();
        }
        if (timer != null) {
            timer.shutdownNow();
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Milliseconds, strictly growing from call to call (so updated_at always moves forward). */
    long now() {
        synchronized (lock) {
            lastNow = Math.max(System.currentTimeMillis(), lastNow + 1);
            return lastNow;
        }
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    // ------------------------------------------------------------------------------------------------------
    // connections

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                openSockets.add(socket);
                connectionPool.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(300_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (running) {
                Req req = readRequest(in);
                if (req == null) {
                    return;
                }
                if ("websocket".equalsIgnoreCase(req.header("upgrade"))) {
                    socket.setSoTimeout(0);
                    serveWebSocket(socket, in, out, req);
                    return;
                }
                Resp resp = handleHttp(req);
                byte[] body = resp.body.getBytes(StandardCharsets.UTF_8);
                boolean close = "close".equalsIgnoreCase(req.header("connection"));
                String head = "HTTP/1.1 " + resp.status + " " + (resp.status == 200 ? "OK" : "Error") + "\r\n"
                        + "Content-Type: application/json; charset=utf-8\r\n"
                        + "Content-Length: " + body.length + "\r\n"
                        + (close ? "Connection: close\r\n" : "")
                        + "\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
                if (close) {
                    return;
                }
            }
        } catch (IOException ignored) {
            // the peer went away
        } finally {
            openSockets.remove(socket);
        }
    }

    private static Req readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line");
        }
        Req req = new Req();
        req.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        int q = target.indexOf('?');
        req.path = q < 0 ? target : target.substring(0, q);
        req.query = q < 0 ? "" : target.substring(q + 1);
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                req.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = req.header("content-length");
        if ("chunked".equalsIgnoreCase(req.header("transfer-encoding"))) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("truncated chunk");
                }
                int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
                if (size == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers are ignored
                    }
                    break;
                }
                body.write(in.readNBytes(size));
                readLine(in);
            }
        } else if (length != null) {
            body.write(in.readNBytes(Integer.parseInt(length.trim())));
        }
        req.body = body.toString(StandardCharsets.UTF_8);
        req.params = parseQuery(req.query);
        return req;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                break;
            }
            line.write(b);
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // WebSocket

    private void serveWebSocket(Socket socket, InputStream in, OutputStream out, Req req) throws IOException {
        String key = req.header("sec-websocket-key");
        Session session;
        synchronized (lock) {
            session = sessions.get(req.params.getOrDefault("sbcall_session_token", ""));
        }
        String clientId = req.params.getOrDefault("sbcall_client_id", "");
        String appId = req.params.get("sendbird_app_id");
        if (key == null || session == null || clientId.isEmpty() || (appId != null && !appId.equals(session.appId))) {
            byte[] body = error(Wire.ERR_NO_PERMISSION, key == null ? "Missing Sec-WebSocket-Key." : "Invalid session token.", null)
                    .toString().getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 401 Unauthorized\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            return;
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + WebSocket.acceptKey(key) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        WebSocket ws = new WebSocket(socket, in, out);
        Conn conn = new Conn(ws, clientId, session.userId, session.token);
        Conn previous;
        synchronized (lock) {
            previous = sockets.put(clientId, conn);
        }
        if (previous != null) {
            previous.ws.close();
        }
        try {
            String text;
            while ((text = ws.readMessage()) != null) {
                handleSocketMessage(conn, text.trim());
            }
        } finally {
            synchronized (lock) {
                sockets.remove(clientId, conn);
            }
        }
    }

    private void handleSocketMessage(Conn conn, String text) {
        if (text.isEmpty()) {
            return;
        }
        JsonObject envelope;
        try {
            envelope = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            conn.send(error(Wire.ERR_INVALID_REQUEST, "Malformed message.", null));
            return;
        }
        String requestId = str(envelope, "request_id");
        JsonObject reply;
        // the reply is written under the lock too, so it keeps its place among the pushes to this client
        synchronized (lock) {
            Session session = sessions.get(conn.sessionToken);
            try {
                if (session == null) {
                    throw new ApiError(Wire.ERR_NO_PERMISSION, "Invalid session token.");
                }
                reply = directCalls.handle(envelope, users.get(session.userId), conn.clientId, conn, Wire.DELIVERY_WS);
            } catch (ApiError e) {
                reply = error(e.code, e.getMessage(), requestId);
            } catch (RuntimeException e) {
                reply = error(Wire.ERR_SERVER_INTERNAL_ERROR, String.valueOf(e), requestId);
            }
            if (reply != null) {
                conn.send(reply);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // HTTP routing

    private Resp handleHttp(Req req) {
        synchronized (lock) {
            try {
                int stub = req.path.indexOf("/stub/");
                int v1 = req.path.indexOf("/v1/");
                if (v1 >= 0 && (stub < 0 || v1 < stub)) {
                    req.seg = segments(req.path.substring(v1 + 4));
                    return new Resp(200, handleApi(req).toString());
                }
                if (stub >= 0) {
                    req.seg = segments(req.path.substring(stub + 6));
                    return new Resp(200, handleStub(req).toString());
                }
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown path " + req.path, 404);
            } catch (ApiError e) {
                return new Resp(e.status, error(e.code, e.getMessage(), requestIdOf(req)).toString());
            } catch (RuntimeException e) {
                return new Resp(500, error(Wire.ERR_SERVER_INTERNAL_ERROR, String.valueOf(e), requestIdOf(req)).toString());
            }
        }
    }

    private static String requestIdOf(Req req) {
        try {
            return str(req.json(), "request_id");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(decode(s));
            }
        }
        return out;
    }

    private JsonElement handleApi(Req req) {
        List<String> s = req.seg;
        String first = s.isEmpty() ? "" : s.get(0);
        switch (first) {
            case "users":
                if (s.size() == 3 && s.get(2).equals("login") && req.is("POST")) {
                    return login(req, s.get(1));
                }
                if (s.size() == 3 && s.get(2).equals("calls") && req.is("GET")) {
                    return directCalls.callLogs(req, requireSelf(req, s.get(1)));
                }
                if (s.size() >= 4 && s.get(2).equals("push")) {
                    return pushTokenRequest(req, requireSelf(req, s.get(1)), s.get(3), s.size() > 4 ? s.get(4) : null);
                }
                break;
            case "action":
                if (s.size() == 2 && s.get(1).equals("direct_call") && req.is("POST")) {
                    return directCallOverHttp(req);
                }
                break;
            case "direct_calls":
                if (s.size() == 2 && s.get(1).equals("missed_signal") && req.is("GET")) {
                    return directCalls.missedSignal(req, user(req), clientIdOf(req));
                }
                if (s.size() == 3 && s.get(2).equals("custom_items") && (req.is("PUT") || req.is("DELETE"))) {
                    return directCalls.customItems(req, user(req), clientIdOf(req), s.get(1));
                }
                if (s.size() == 3 && s.get(2).equals("summary") && req.is("POST")) {
                    User user = user(req);
                    directCalls.requireCall(s.get(1), user);
                    JsonObject summary = req.json().deepCopy();
                    summary.addProperty("call_id", s.get(1));
                    keep(uploads(user.id).summaries, summary);
                    return new JsonObject();
                }
                break;
            case "sdk":
                if (s.size() == 2 && req.is("POST")) {
                    if (s.get(1).equals("logs")) {
                        keep(uploads(user(req).id).statsLogs, req.json());
                        return new JsonObject();
                    }
                    if (s.get(1).equals("debug_logs")) {
                        keep(uploads(user(req).id).debugLogs, req.json());
                        return new JsonObject();
                    }
                    if (s.get(1).equals("push_delivery")) {
                        return pushDelivery(req);
                    }
                }
                break;
            case "rooms":
                return rooms.handle(req, user(req), clientIdOf(req), s);
            default:
                break;
        }
        throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown path " + req.method + " " + req.path, 404);
    }

    private JsonObject directCallOverHttp(Req req) {
        JsonObject envelope = req.json();
        String clientId = clientIdOf(req);
        if (Wire.TYPE_DIAL_RCV.equals(str(envelope, "type"))) {
            // the callee's ringing receipt carries the dial's short-lived token instead of a session
            return directCalls.dialReceived(envelope, req.header("sbcall-short-time-token"), clientId);
        }
        JsonObject reply = directCalls.handle(envelope, user(req), clientId, null, Wire.DELIVERY_API);
        return reply != null ? reply : new JsonObject();
    }

    private JsonElement handleStub(Req req) {
        List<String> s = req.seg;
        if (s.size() == 2 && s.get(0).equals("push") && req.is("GET")) {
            return drainPushQueue(s.get(1), parseLong(req.params.get("wait_ms"), 0));
        }
        if (s.size() == 2 && s.get(0).equals("users") && req.is("PUT")) {
            JsonObject body = req.json();
            User user = users.computeIfAbsent(s.get(1), User::new);
            if (body.has("access_token")) {
                user.accessToken = str(body, "access_token");
            }
            if (body.has("nickname")) {
                user.nickname = str(body, "nickname");
            }
            if (body.has("profile_url")) {
                user.profileUrl = str(body, "profile_url");
            }
            if (body.has("metadata") && body.get("metadata").isJsonObject()) {
                user.metadata.clear();
                body.getAsJsonObject("metadata").entrySet().forEach(e -> user.metadata.put(e.getKey(), e.getValue().getAsString()));
            }
            return user.json();
        }
        if (s.size() == 3 && s.get(0).equals("users") && s.get(2).equals("upload_logs") && req.is("POST")) {
            User user = users.get(s.get(1));
            if (user == null) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown user " + s.get(1), 404);
            }
            JsonObject payload = new JsonObject();
            payload.addProperty("log_level", req.params.getOrDefault("log_level", "debug"));
            JsonObject envelope = new JsonObject();
            envelope.addProperty("version", 1);
            envelope.addProperty("cmd", Wire.UTIL);
            envelope.addProperty("type", Wire.TYPE_LOG);
            envelope.addProperty("message_id", newId());
            envelope.add("payload", payload);
            int sockets = pushToUser(user.id, envelope, null, true);
            JsonObject reply = new JsonObject();
            reply.addProperty("user_id", user.id);
            reply.addProperty("sockets", sockets);
            reply.addProperty("push_tokens", tokensOf(user.id).size());
            return reply;
        }
        if (s.size() == 2 && s.get(0).equals("uploads") && req.is("GET")) {
            Uploads u = uploads(s.get(1));
            JsonObject reply = new JsonObject();
            reply.addProperty("user_id", s.get(1));
            reply.add("debug_logs", toArray(u.debugLogs));
            reply.add("stats_logs", toArray(u.statsLogs));
            reply.add("summaries", toArray(u.summaries));
            reply.add("push_deliveries", toArray(u.pushDeliveries));
            return reply;
        }
        throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown path " + req.method + " " + req.path, 404);
    }

    // ------------------------------------------------------------------------------------------------------
    // users and sessions

    private JsonObject login(Req req, String userId) {
        JsonObject body = req.json();
        String appId = str(body, "app_id");
        if (appId == null || appId.isEmpty()) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "app_id is required.");
        }
        if (userId.isEmpty()) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "user_id is required.");
        }
        User user = users.computeIfAbsent(userId, User::new);
        if (user.accessToken != null && !user.accessToken.equals(str(body, "access_token"))) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "Invalid access token.", 401);
        }
        user.authenticated = true;
        String token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(now());
        sessions.put(token, new Session(token, user.id, appId));
        JsonObject reply = new JsonObject();
        reply.add("user", user.json());
        reply.addProperty("sbcall_session_token", token);
        return reply;
    }

    /** The user of the request's session token. */
    User user(Req req) {
        Session session = sessions.get(req.header("sbcall-session-token") == null ? "" : req.header("sbcall-session-token"));
        if (session == null) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "Invalid session token.", 401);
        }
        return users.get(session.userId);
    }

    private User requireSelf(Req req, String userId) {
        User user = user(req);
        if (!user.id.equals(userId)) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "The session belongs to another user.", 403);
        }
        return user;
    }

    static String clientIdOf(Req req) {
        String clientId = req.header("sbcall-client-id");
        return clientId == null ? "" : clientId;
    }

    // ------------------------------------------------------------------------------------------------------
    // push tokens and push delivery

    private JsonObject pushTokenRequest(Req req, User user, String type, String token) {
        JsonObject reply = new JsonObject();
        reply.add("user", user.json());
        reply.addProperty("type", type);
        if (req.is("POST") && token == null) {
            JsonObject body = req.json();
            String newToken = str(body, "token");
            if (newToken == null || newToken.isEmpty()) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "token is required.");
            }
            boolean unique = body.has("is_unique") && body.get("is_unique").getAsBoolean();
            if (unique) {
                pushTokens.values().removeIf(t -> t.userId.equals(user.id) && t.type.equals(type) && !t.token.equals(newToken));
            }
            PushToken pushToken = new PushToken(newToken, type, user.id, clientIdOf(req));
            for (String k : Arrays.asList("device_manufacturer", "device_os", "system_push_enabled")) {
                if (body.has(k)) {
                    pushToken.deviceInfo.add(k, body.get(k));
                }
            }
            // a device token belongs to the user who registered it last
            pushTokens.put(newToken, pushToken);
            pushQueues.computeIfAbsent(newToken, k -> new ArrayDeque<>());
            reply.addProperty("token", newToken);
            reply.addProperty("is_unique", unique);
            reply.add("push_tokens", toTokenArray(user.id, type));
            return reply;
        }
        if (req.is("PUT") && token != null) {
            PushToken pushToken = pushTokens.get(token);
            if (pushToken == null || !pushToken.userId.equals(user.id)) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "Push token is not registered.", 404);
            }
            req.json().entrySet().forEach(e -> pushToken.deviceInfo.add(e.getKey(), e.getValue()));
            pushToken.clientId = clientIdOf(req);
            reply.addProperty("token", token);
            reply.add("device_info", pushToken.deviceInfo);
            return reply;
        }
        if (req.is("DELETE") && token != null) {
            PushToken pushToken = pushTokens.get(token);
            if (pushToken == null || !pushToken.userId.equals(user.id)) {
                throw new ApiError(Wire.ERR_INVALID_REQUEST, "Push token is not registered.", 404);
            }
            pushTokens.remove(token);
            pushQueues.remove(token);
            reply.addProperty("token", token);
            return reply;
        }
        if (req.is("DELETE")) {
            List<String> removed = new ArrayList<>();
            pushTokens.values().removeIf(t -> {
                boolean match = t.userId.equals(user.id) && t.type.equals(type);
                if (match) {
                    removed.add(t.token);
                }
                return match;
            });
            removed.forEach(pushQueues::remove);
            JsonArray array = new JsonArray();
            removed.forEach(array::add);
            reply.add("tokens", array);
            return reply;
        }
        throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown path " + req.method + " " + req.path, 404);
    }

    private JsonArray toTokenArray(String userId, String type) {
        JsonArray array = new JsonArray();
        pushTokens.values().stream().filter(t -> t.userId.equals(userId) && t.type.equals(type)).forEach(t -> array.add(t.token));
        return array;
    }

    private JsonObject pushDelivery(Req req) {
        JsonObject body = req.json();
        String trackingId = str(body, "push_tracking_id");
        String[] tracked = trackingId == null ? null : pushTracking.get(trackingId);
        if (tracked == null) {
            throw new ApiError(Wire.ERR_INVALID_REQUEST, "Unknown push_tracking_id.");
        }
        if (!tracked[0].equals(req.header("sbcall-short-time-token"))
                || (body.has("session_key") && !tracked[3].equals(str(body, "session_key")))) {
            throw new ApiError(Wire.ERR_NO_PERMISSION, "Invalid short-time token.", 401);
        }
        pushTracking.remove(trackingId);
        JsonObject delivery = new JsonObject();
        delivery.addProperty("push_tracking_id", trackingId);
        delivery.addProperty("token", str(body, "token"));
        delivery.addProperty("delivered_at", now());
        keep(uploads(tracked[2]).pushDeliveries, delivery);
        return new JsonObject();
    }

    List<PushToken> tokensOf(String userId) {
        List<PushToken> out = new ArrayList<>();
        for (PushToken t : pushTokens.values()) {
            if (t.userId.equals(userId)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Queues one push for a token, as the messaging service would deliver it to the app. */
    void enqueuePush(PushToken token, JsonObject command, String receiverType, String clientId) {
        String trackingId = newId();
        String vierKey = newId();
        String key = newId();
        pushTracking.put(trackingId, new String[]{vierKey, token.token, token.userId, key});
        JsonObject sessionKey = new JsonObject();
        sessionKey.addProperty("key", key);
        sessionKey.addProperty("vier_key", vierKey);
        JsonObject data = new JsonObject();
        data.add("command", command);
        data.addProperty("receiver_type", receiverType);
        data.addProperty("client_id", clientId == null ? "" : clientId);
        data.addProperty("push_tracking_id", trackingId);
        data.add("session_key", sessionKey);
        JsonObject message = new JsonObject();
        message.addProperty(Wire.PUSH_DATA_KEY, data.toString());
        pushQueues.computeIfAbsent(token.token, k -> new ArrayDeque<>()).add(message);
        lock.notifyAll();
    }

    private JsonObject drainPushQueue(String token, long waitMs) {
        long deadline = System.currentTimeMillis() + Math.min(Math.max(waitMs, 0), 60_000);
        Deque<JsonObject> queue = pushQueues.get(token);
        while ((queue == null || queue.isEmpty()) && System.currentTimeMillis() < deadline) {
            try {
                lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            queue = pushQueues.get(token);
        }
        JsonArray messages = new JsonArray();
        if (queue != null) {
            while (!queue.isEmpty()) {
                messages.add(queue.poll());
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.addProperty("registered", pushTokens.containsKey(token));
        reply.add("messages", messages);
        return reply;
    }

    // ------------------------------------------------------------------------------------------------------
    // delivery helpers used by DirectCalls and Rooms (called with the lock held)

    Conn socketOf(String clientId) {
        return clientId == null ? null : sockets.get(clientId);
    }

    List<Conn> socketsOfUser(String userId) {
        List<Conn> out = new ArrayList<>();
        for (Conn c : sockets.values()) {
            if (c.userId.equals(userId)) {
                out.add(c);
            }
        }
        return out;
    }

    boolean hasSocket(String clientId) {
        return clientId != null && sockets.containsKey(clientId);
    }

    /**
     * Sends the same message to every socket of the user except exceptClient and, when viaPush, queues it for
     * the user's push tokens whose device holds no socket. Returns the number of sockets reached.
     */
    int pushToUser(String userId, JsonObject message, String exceptClient, boolean viaPush) {
        int reached = 0;
        for (Conn c : socketsOfUser(userId)) {
            if (!c.clientId.equals(exceptClient) && c.send(message)) {
                reached++;
            }
        }
        if (viaPush) {
            for (PushToken t : tokensOf(userId)) {
                if (t.clientId != null && (hasSocket(t.clientId) || t.clientId.equals(exceptClient))) {
                    continue;
                }
                if (exceptClient == null) {
                    enqueuePush(t, message, Wire.RECEIVER_USER, null);
                } else {
                    enqueuePush(t, message, Wire.RECEIVER_SIBLING, exceptClient);
                }
            }
        }
        return reached;
    }

    /** Sends to one client's socket; without one, queues it (when viaPush) for that client's device. */
    boolean pushToClient(String userId, String clientId, JsonObject message, boolean viaPush) {
        Conn conn = socketOf(clientId);
        if (conn != null && conn.userId.equals(userId) && conn.send(message)) {
            return true;
        }
        if (viaPush) {
            for (PushToken t : tokensOf(userId)) {
                if (t.clientId == null || t.clientId.isEmpty() || t.clientId.equals(clientId)) {
                    enqueuePush(t, message, Wire.RECEIVER_CLIENT, clientId);
                }
            }
        }
        return false;
    }

    private Uploads uploads(String userId) {
        return uploads.computeIfAbsent(userId, k -> new Uploads());
    }

    private static void keep(List<JsonObject> list, JsonObject item) {
        list.add(item);
        if (list.size() > MAX_UPLOADS_KEPT) {
            list.remove(0);
        }
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    // ------------------------------------------------------------------------------------------------------
    // small JSON helpers

    static JsonObject error(int code, String message, String requestId) {
        JsonObject error = new JsonObject();
        error.addProperty("error", true);
        error.addProperty("code", code);
        error.addProperty("message", message);
        if (requestId != null && !requestId.isEmpty()) {
            error.addProperty("request_id", requestId);
        }
        return error;
    }

    static String str(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = obj.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject obj, String key, boolean fallback) {
        if (obj == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return fallback;
        }
        return obj.get(key).getAsBoolean();
    }

    static JsonObject obj(JsonObject obj, String key) {
        return obj != null && obj.has(key) && obj.get(key).isJsonObject() ? obj.getAsJsonObject(key) : null;
    }

    static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            for (String part : s.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    static Map<String, String> stringMap(JsonObject obj) {
        Map<String, String> map = new LinkedHashMap<>();
        if (obj != null) {
            obj.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString()));
        }
        return map;
    }

    static JsonObject toJson(Map<String, String> map) {
        JsonObject obj = new JsonObject();
        map.forEach(obj::addProperty);
        return obj;
    }

    static JsonArray toJsonArray(Iterable<String> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    // ------------------------------------------------------------------------------------------------------
    // records

    static final class Req {
        String method;
        String path;
        String query;
        final Map<String, String> headers = new HashMap<>();
        String body = "";
        Map<String, String> params = Collections.emptyMap();
        List<String> seg = Collections.emptyList();
        private JsonObject json;

        String header(String name) {
            return headers.get(name);
        }

        boolean is(String m) {
            return method.equals(m);
        }

        /** The body as a JSON object; an empty body is an empty object. */
        JsonObject json() {
            if (json == null) {
                if (body == null || body.isBlank()) {
                    json = new JsonObject();
                } else {
                    try {
                        JsonElement e = JsonParser.parseString(body);
                        if (!e.isJsonObject()) {
                            throw new ApiError(Wire.ERR_INVALID_REQUEST, "The body must be a JSON object.");
                        }
                        json = e.getAsJsonObject();
                    } catch (com.google.gson.JsonParseException e) {
                        throw new ApiError(Wire.ERR_INVALID_REQUEST, "Malformed JSON body.");
                    }
                }
            }
            return json;
        }
    }

    private static final class Resp {
        final int status;
        final String body;

        Resp(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int code;
        final int status;

        ApiError(int code, String message) {
            this(code, message, 400);
        }

        ApiError(int code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    static final class User {
        final String id;
        String nickname = "";
        String profileUrl = "";
        final Map<String, String> metadata = new LinkedHashMap<>();
        String accessToken;
        boolean authenticated;

        User(String id) {
            this.id = id;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("user_id", id);
            o.addProperty("nickname", nickname);
            o.addProperty("profile_url", profileUrl);
            o.add("metadata", toJson(metadata));
            o.addProperty("is_active", true);
            return o;
        }
    }

    private static final class Session {
        final String token;
        final String userId;
        final String appId;

        Session(String token, String userId, String appId) {
            this.token = token;
            this.userId = userId;
            this.appId = appId;
        }
    }

    static final class PushToken {
        final String token;
        final String type;
        final String userId;
        /** The client that registered (or last updated) the token, i.e. the device's current client. */
        String clientId;
        final JsonObject deviceInfo = new JsonObject();

        PushToken(String token, String type, String userId, String clientId) {
            this.token = token;
            this.type = type;
            this.userId = userId;
            this.clientId = clientId;
        }
    }

    /** One open client socket. */
    static final class Conn {
        final WebSocket ws;
        final String clientId;
        final String userId;
        final String sessionToken;

        Conn(WebSocket ws, String clientId, String userId, String sessionToken) {
            this.ws = ws;
            this.clientId = clientId;
            this.userId = userId;
            this.sessionToken = sessionToken;
        }

        boolean send(JsonObject message) {
            return ws.sendText(message.toString());
        }
    }

    private static final class Uploads {
        final List<JsonObject> debugLogs = new ArrayList<>();
        final List<JsonObject> statsLogs = new ArrayList<>();
        final List<JsonObject> summaries = new ArrayList<>();
        final List<JsonObject> pushDeliveries = new ArrayList<>();
    }
}
