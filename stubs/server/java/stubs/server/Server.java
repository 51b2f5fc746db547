// Stand-in for the company telephony platform: its mobile REST API under /restletrouter/, state in memory.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the company telephony platform the app talks to: its mobile REST API under
 * /restletrouter/ (login with the X-application session token, profile, directory, history,
 * voicemail, forwarding, call control, messaging, Matrix overlay...). A small working
 * replacement written from the app's call sites: state in memory, seeded from
 * stubs/server/data/seed.json, changed by what the app sends.
 *
 * <pre>
 * Server s = Server.start();          // 127.0.0.1, free port
 * String domain = s.baseUrl();        // "http://127.0.0.1:PORT", what Domain.storeDomain expects
 * s.stop();
 * </pre>
 * The Matrix homeserver part adds its own contexts with {@link #register} (e.g. "/_matrix/").
 */
public final class Server {
    public static final String PREFIX = "/restletrouter/";

    private final HttpServer http;
    private final ExecutorService pool;
    final Store store;
    final CallsApi calls;
    final HistoryApi history;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> pushes = Collections.synchronizedList(new ArrayList<>());
    private final List<Object[]> outbox = Collections.synchronizedList(new ArrayList<>());
    private volatile BiConsumer<String, Map<String, String>> pushSink;
    private volatile MatrixBridge matrix;
    private volatile String homeServerUrl;
    private volatile boolean down;
    private final boolean verbose = Boolean.getBoolean("stubs.server.verbose");

    private Server(int port, Path seed) throws IOException {
        // Keep idle connections as long as the app's HTTP client pools them (5 min), so a request
        // after a quiet spell doesn't meet a connection the server closed (the JDK's default is 30 s).
        System.setProperty("sun.net.httpserver.idleInterval", "300");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        store = new Store(Store.loadSeed(seed), this);
        new AccountApi(this).routes();
        new DirectoryApi(this).routes();
        history = new HistoryApi(this);
        history.routes();
        calls = new CallsApi(this);
        calls.routes();
        new MtrxApi(this).routes();
        // the homeserver part (stubs/server/java/stubs/server/matrix); its pushes reach the app as "SYNC"/"Mtrx"
        stubs.server.matrix.Homeserver.attach(this, J.ob(store.externalServices, "Matrix"), store.matrixDirectory, store.contacts.values())
                .onNotify((key, n) -> { synchronized (store) { store.pushAll(Store.data("type", "SYNC", "name", "Mtrx")); } flushPushes(); });
        for (JsonObject r : store.rooms.values())     // the seed's overlay rooms are homeserver rooms too, made by their _creator
            r.addProperty("matrixRoomID", matrix.createRoom(J.s(r, "roomName"), J.s(r, "description"), J.s(r, "alias"), J.b(r, "isEncrypted"), J.s(r, "_creator")));
        http.createContext(PREFIX, this::dispatch);
        http.createContext("/web/", ex -> page(ex, "Web portal of " + J.s(store.ent, "fullName")));
        http.start();
    }

    /** Starts on 127.0.0.1 with a free port and the default seed file. */
    public static Server start() throws IOException {
        return new Server(0, null);
    }

    /** port 0 = any free port; seed null = default lookup (see Store.loadSeed). */
    public static Server start(int port, Path seed) throws IOException {
        return new Server(port, seed);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT" with no trailing slash: the app appends "/restletrouter/...". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * An outage of the platform behind its gateway: while down, every REST request is answered 503
     * (state and sessions are kept); false brings it back.
     */
    public void setDown(boolean down) {
        this.down = down;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The JDK server, for other stand-ins that add contexts (the Matrix homeserver). */
    public HttpServer http() {
        return http;
    }

    public void register(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** The lock every REST handler holds; take it when changing shared state from outside. */
    public Object lock() {
        return store;
    }

    /** The homeserver URL the profile announces; defaults to this server ("http://127.0.0.1:PORT/"). */
    public String homeServerUrl() {
        return homeServerUrl != null ? homeServerUrl : baseUrl() + "/";
    }

    public void setHomeServerUrl(String url) {
        homeServerUrl = url;
    }

    /** Where the Matrix overlay (community rooms) creates, invites to and deletes rooms. */
    public void setMatrixBridge(MatrixBridge bridge) {
        matrix = bridge;
    }

    MatrixBridge matrix() {
        return matrix;
    }

    /** The homeserver part (for tests acting as other Matrix clients), or null when another bridge is set. */
    public stubs.server.matrix.Homeserver homeserver() {
        return matrix instanceof stubs.server.matrix.Homeserver ? (stubs.server.matrix.Homeserver) matrix : null;
    }

    /**
     * Receives what the platform would push by FCM: (firebaseToken sent at login, data map), e.g.
     * {type=L, name=CallLines, callID=L1001, isAboutParties=false} or {type=G, callID, direction=I}.
     * Only listeners the session registered (realtime/EventListener) are pushed. Called on a
     * server thread after the state lock is released.
     */
    public void onPush(BiConsumer<String, Map<String, String>> sink) {
        pushSink = sink;
    }

    /** Every push data map sent so far. */
    public List<Map<String, String>> pushes() {
        synchronized (pushes) {
            return new ArrayList<>(pushes);
        }
    }

    /** Queued under the lock, delivered by {@link #flushPushes} once the lock is released. */
    void firePush(String firebaseToken, Map<String, String> data) {
        pushes.add(data);
        outbox.add(new Object[]{firebaseToken, data});
    }

    @SuppressWarnings("unchecked")
    private void flushPushes() {
        BiConsumer<String, Map<String, String>> sink = pushSink;
        while (true) {
            Object[] p;
            synchronized (outbox) {
                if (outbox.isEmpty()) return;
                p = outbox.remove(0);
            }
            if (sink != null) sink.accept((String) p[0], (Map<String, String>) p[1]);
        }
    }

    /** "METHOD /path?query -> status" of every request, oldest first. */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** The account's Matrix block of the profile (user id, user name, password...), a copy. */
    public JsonObject matrixAccount() {
        synchronized (store) {
            JsonObject m = J.ob(store.externalServices, "Matrix");
            JsonObject out = m == null ? new JsonObject() : J.outObj(m);
            out.addProperty("urlHomeServer", homeServerUrl());
            return out;
        }
    }

    /** Every directory contact with a Matrix account: {contactId, displayName, Matrix{userID, userName, ...}}. */
    public List<JsonObject> matrixUsers() {
        synchronized (store) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : store.contacts.values()) {
                JsonObject m = J.ob(J.ob(c, "externalServices"), "Matrix");
                if (m != null) out.add(J.o("contactId", J.s(c, "contactId"), "displayName", J.s(c, "displayName"), "Matrix", J.out(m)));
            }
            return out;
        }
    }

    /** The overlay's community and announcement rooms (with their matrixRoomID), copies. */
    public List<JsonObject> communityRooms() {
        synchronized (store) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject r : store.rooms.values()) out.add(J.outObj(r));
            return out;
        }
    }

    // ---- what the other side of the platform does (callers, colleagues), for tests ----

    /** How long the remote side of a placed call rings before answering; -1: never (use {@link #answer}). */
    public void setRemoteAnswerMs(long ms) {
        synchronized (store) {
            store.platform.addProperty("remoteAnswerMs", ms);
        }
    }

    /** Where a session last asked to be rung (service/IncomingCallPreference), e.g. {"preference":"S","strict":false}; null if never. */
    public String incomingCallPreference() {
        synchronized (store) {
            for (Store.Session s : store.sessions.values()) {
                if (s.incomingCallPreference != null) return s.incomingCallPreference.toString();
            }
            return null;
        }
    }

    /** The code of the last two-step login by SMS ("sent" to the user's phone). */
    public String lastSmsCode() {
        synchronized (store) {
            return store.smsLastCode;
        }
    }

    /** A call from that number rings the user's mobile; returns the call line id. */
    public String incomingCall(String fromNumber) {
        String result;
        synchronized (store) {
            result = calls.incoming(fromNumber);
        }
        flushPushes();
        return result;
    }

    /** The remote party answers an outgoing call line (or the user answers an incoming one on the phone). */
    public void answer(String lineId) {
        synchronized (store) {
            calls.answer(lineId);
        }
        flushPushes();
    }

    /** The remote party hangs up. */
    public void remoteHangUp(String lineId) {
        synchronized (store) {
            calls.end(lineId, "REMOTE_RELEASE");
        }
        flushPushes();
    }

    /** Ids of the call lines still up. */
    public List<String> callLines() {
        List<String> ids;
        synchronized (store) {
            ids = calls.activeIds();
        }
        flushPushes();
        return ids;
    }

    /** A colleague (contact id "IUser-n") or an SMS thread (its thread id) sends the user a message. */
    public void receiveMessage(String threadOrContactId, String text) {
        synchronized (store) {
            history.receive(threadOrContactId, text);
        }
        flushPushes();
    }

    /** A new voicemail from that number; returns its id. */
    public String newVoicemail(String fromNumber, int seconds) {
        String result;
        synchronized (store) {
            result = history.newVoicemail(fromNumber, seconds);
        }
        flushPushes();
        return result;
    }

    // ---- routing ----

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean open;
        final Http.Handler handler;

        Route(String method, String template, boolean open, Http.Handler handler) {
            this.method = method;
            this.open = open;
            this.handler = handler;
            StringBuilder re = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            int last = 0;
            while (m.find()) {
                re.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+?)");
                names.add(m.group(1));
                last = m.end();
            }
            re.append(Pattern.quote(template.substring(last)));
            pattern = Pattern.compile(re.toString());
        }
    }

    /** A route that needs a session (X-application token). Templates are paths after /restletrouter/. */
    void on(String method, String template, Http.Handler h) {
        routes.add(new Route(method, template, false, h));
    }

    /** A route answered without a session (login, avatar files). */
    void open(String method, String template, Http.Handler h) {
        routes.add(new Route(method, template, true, h));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Http.Reply reply;
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Http.Req req = new Http.Req(method, path, query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), body);
            reply = down ? new Http.ApiError(503, "ROUTER_ERR_503", "Platform unavailable").reply() : handle(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Http.ApiError(500, "STUB_INTERNAL_ERROR", String.valueOf(e)).reply();
        }
        flushPushes();
        String q = ex.getRequestURI().getRawQuery();
        String line = method + " " + ex.getRequestURI().getPath() + (q != null ? "?" + q : "") + " -> " + reply.status;
        requestLog.add(line);
        if (verbose) System.err.println("[stub-server] " + line);
        ex.getResponseHeaders().putAll(reply.headers);
        if (reply.body == null || reply.body.length == 0) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private Http.Reply handle(Http.Req req) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(req.method)) continue;
            for (int i = 0; i < r.names.size(); i++) req.params.put(r.names.get(i), m.group(i + 1));
            synchronized (store) {
                if (!r.open) {
                    req.session = store.sessions.get(req.header("X-application"));
                    if (req.session == null) return new Http.ApiError(401, "ROUTER_ERR_401_SESSION", "No valid session").reply();
                }
                try {
                    Object out = r.handler.handle(req);
                    if (out == null) return new Http.Reply(204, null, null);
                    if (out instanceof Http.Reply) return (Http.Reply) out;
                    return Http.Reply.json(200, (JsonElement) out);
                } catch (Http.ApiError e) {
                    return e.reply();
                }
            }
        }
        return pathKnown ? new Http.ApiError(405, "ROUTER_ERR_405", req.method + " not allowed here").reply()
                : Http.notFound(req.path).reply();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void page(HttpExchange ex, String title) throws IOException {
        byte[] html = ("<!doctype html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        ex.sendResponseHeaders(200, html.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(html);
        }
    }

    /** java stubs.server.Server [port] [seed.json] — runs until killed. */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("stubs.server.verbose") == null) System.setProperty("stubs.server.verbose", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server s = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        s.onPush((token, data) -> System.err.println("[stub-server] push to " + token + ": " + data));
        System.err.println("[stub-server] platform stand-in on " + s.baseUrl() + PREFIX);
        Thread.currentThread().join();
    }
}
