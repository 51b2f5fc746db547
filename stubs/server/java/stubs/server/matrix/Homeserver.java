// Stand-in for the Matrix homeserver the app's chat reaches at the profile's
// externalServices.Matrix.urlHomeServer: the subset of the public Matrix client-server HTTP API
// (r0) that the Matrix SDK stand-in (stubs/matrix-sdk) calls, written from that protocol's spec.
// One server, no federation, no end-to-end encryption: messages are stored as sent. State lives
// in memory: users and their devices/tokens, rooms (events, state, power levels, membership
// rules, redaction), sync with long-poll, back-pagination, search, typing, read receipts and
// unread counts, tags and account data, pushers, media (upload, download, thumbnails), and the
// key-backup versions and backed-up room keys. It also serves the platform's Matrix overlay
// (community and announcement rooms) through MatrixBridge.
package stubs.server.matrix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import stubs.server.MatrixBridge;
import stubs.server.Server;

/**
 * A Matrix homeserver for tests and the app's start, in process.
 *
 * <pre>
 * Homeserver hs = new Homeserver("example.org");
 * hs.register(httpServer);                              // adds the "/_matrix/" context
 * hs.addUser("@alice:example.org", "secret", "Alice");
 * </pre>
 * or, with the platform stand-in, {@link #attach}. Requests are answered on the homeserver's own
 * threads, so a long-polling /sync never holds the HTTP server's dispatcher.
 */
public final class Homeserver implements MatrixBridge {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Largest upload, as media/r0/config announces it (HTTP 413 above it). */
    static final int MAX_UPLOAD = 10 * 1024 * 1024;
    static final String BACKUP_ALGORITHM = "m.megolm_backup.v1.curve25519-aes-sha2";

    final String serverName;
    /** Guards all state below; notified on every change that a /sync may wait for. */
    final Object lock = new Object();
    long pos;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> tokens = new HashMap<>();
    final Map<String, HsRoom> rooms = new LinkedHashMap<>();
    final Map<String, String> aliases = new HashMap<>();
    final Map<String, Media> media = new HashMap<>();
    private final Map<String, String> uiaSessions = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool;
    private final ScheduledExecutorService timer;
    private volatile BiConsumer<String, JsonObject> notifySink;
    private volatile HttpClient pushClient;

    static final class Data {
        final long pos;
        final JsonObject content;

        Data(long pos, JsonObject content) {
            this.pos = pos;
            this.content = content;
        }
    }

    static final class User {
        final String id;
        String password, displayName, avatarUrl;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<String, Data> accountData = new LinkedHashMap<>();
        final List<JsonObject> pushers = new ArrayList<>();
        final TreeMap<Integer, Backup> backups = new TreeMap<>();

        User(String id) {
            this.id = id;
        }
    }

    static final class Device {
        final String id, userId, token;
        String displayName, lastSeenIp;
        long lastSeenTs;
        /** Transaction ids already used by this device, with the event each made. */
        final Map<String, String> txns = new HashMap<>();

        Device(String id, String userId, String token) {
            this.id = id;
            this.userId = userId;
            this.token = token;
        }
    }

    static final class Backup {
        final int version;
        final String algorithm;
        JsonObject authData;
        final JsonObject rooms = new JsonObject();
        int etag;

        Backup(int version, String algorithm, JsonObject authData) {
            this.version = version;
            this.algorithm = algorithm;
            this.authData = authData;
        }
    }

    static final class Media {
        final String id, type, name;
        final byte[] data;

        Media(String id, String type, String name, byte[] data) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.data = data;
        }
    }

    /** An error reply of the client-server API: {errcode, error} with an HTTP status. */
    static final class MxError extends RuntimeException {
        final int status;
        final String errcode;
        JsonObject extra;

        MxError(int status, String errcode, String error) {
            super(error);
            this.status = status;
            this.errcode = errcode;
        }
    }

    /** A non-JSON reply (media). */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** One request: path parameters, query, body, and the authenticated user and device. */
    static final class Req {
        final String method, remote;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> query;
        final byte[] body;
        final String contentType;
        User user;
        Device device;

        Req(String method, String remote, Map<String, String> query, byte[] body, String contentType) {
            this.method = method;
            this.remote = remote;
            this.query = query;
            this.body = body;
            this.contentType = contentType;
        }

        String p(String k) {
            return params.get(k);
        }

        String q(String k) {
            return query.get(k);
        }

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(text);
                if (!e.isJsonObject()) throw new MxError(400, "M_NOT_JSON", "Content must be a JSON object");
                return e.getAsJsonObject();
            } catch (RuntimeException e) {
                if (e instanceof MxError) throw e;
                throw new MxError(400, "M_NOT_JSON", "Content not JSON");
            }
        }
    }

    interface Handler {
        /** Returns a JsonElement (200), a Resp, or null ({}). Runs under the lock. */
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean auth;
        final Handler handler;

        Route(String method, String template, boolean auth, Handler handler) {
            this.method = method;
            this.parts = template.split("/");
            this.auth = auth;
            this.handler = handler;
        }
    }

    public Homeserver(String serverName) {
        this.serverName = serverName;
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-homeserver");
            t.setDaemon(true);
            return t;
        });
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stub-homeserver-timer");
            t.setDaemon(true);
            return t;
        });
        routes();
    }

    // =============================================================================================
    // Public API (Java side: the platform stand-in and tests)
    // =============================================================================================

    /**
     * Adds the homeserver to the platform stand-in: the "/_matrix/" context on its HTTP server, its
     * users, and itself as the overlay's MatrixBridge. Users: the profile's Matrix account (userID
     * and password), every contact with an externalServices.Matrix.userID (its displayName; its
     * Matrix password, else "secret") and every Matrix directory entry (user_id, display_name,
     * optional password, else "secret"). The server name is taken from the profile's Matrix user id.
     */
    public static Homeserver attach(Server server, JsonObject matrixProfile, JsonArray directory, Iterable<JsonObject> contacts) {
        String userId = matrixProfile == null ? null : str(matrixProfile, "userID");
        String name = userId != null && userId.contains(":") ? userId.substring(userId.indexOf(':') + 1) : "127.0.0.1";
        Homeserver hs = new Homeserver(name);
        if (contacts != null) {
            for (JsonObject c : contacts) {
                JsonObject mx = c.get("externalServices") instanceof JsonObject && c.getAsJsonObject("externalServices").get("Matrix") instanceof JsonObject
                        ? c.getAsJsonObject("externalServices").getAsJsonObject("Matrix") : null;
                if (mx != null && str(mx, "userID") != null)
                    hs.addUser(str(mx, "userID"), str(mx, "password") != null ? str(mx, "password") : "secret", str(c, "displayName"));
            }
        }
        if (directory != null) {
            for (JsonElement e : directory) {
                if (!e.isJsonObject()) continue;
                JsonObject u = e.getAsJsonObject();
                if (str(u, "user_id") != null)
                    hs.addUser(str(u, "user_id"), str(u, "password") != null ? str(u, "password") : "secret", str(u, "display_name"));
            }
        }
        if (userId != null) hs.addUser(userId, str(matrixProfile, "password"), str(matrixProfile, "displayName"));
        server.register("/_matrix/", hs::handle);
        server.setMatrixBridge(hs);
        return hs;
    }

    /** Adds the "/_matrix/" context to an HTTP server. */
    public void register(HttpServer http) {
        http.createContext("/_matrix/", this::handle);
    }

    /** Adds (or updates) a user: a localpart or a full "@local:server" id; returns the full id. */
    public String addUser(String userIdOrLocalpart, String password, String displayName) {
        synchronized (lock) {
            String id = userId(userIdOrLocalpart);
            User u = users.computeIfAbsent(id, User::new);
            u.password = password;
            if (displayName != null) u.displayName = displayName;
            return id;
        }
    }

    /** The full user id for a localpart (or the id itself). */
    public String userId(String userIdOrLocalpart) {
        return userIdOrLocalpart.startsWith("@") ? userIdOrLocalpart : "@" + userIdOrLocalpart + ":" + serverName;
    }

    /** Receives every push the homeserver's pushers send: (pushkey, notification body). Without it pushes go to the pusher's URL. */
    public void onNotify(BiConsumer<String, JsonObject> sink) {
        notifySink = sink;
    }

    /** A user posts a text message in a room (as another client would); returns the event id. */
    public String sendText(String roomId, String senderId, String text) {
        synchronized (lock) {
            HsRoom r = room(roomId);
            String why = r.checkSend(senderId, "m.room.message", false, null);
            if (why != null) throw new IllegalStateException(why);
            JsonObject c = new JsonObject();
            c.addProperty("msgtype", "m.text");
            c.addProperty("body", text);
            return addEvent(r, "m.room.message", null, senderId, c, null, null).id();
        }
    }

    /** A user starts typing in a room for timeoutMs, or stops (0), as another client would. */
    public void typing(String roomId, String userId, long timeoutMs) {
        synchronized (lock) {
            typing(room(roomId), userId, timeoutMs > 0, timeoutMs);
        }
    }

    /** The users who have started typing in a room, one entry a notice, oldest first. */
    public List<String> typed(String roomId) {
        synchronized (lock) {
            return new ArrayList<>(room(roomId).typed);
        }
    }

    /** The users typing in a room now. */
    public List<String> typingUsers(String roomId) {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, Long> e : room(roomId).typing.entrySet()) if (e.getValue() > now()) out.add(e.getKey());
            return out;
        }
    }

    /** A user joins a room (accepting an invite, or a public room). */
    public void join(String roomId, String userId) {
        synchronized (lock) {
            membership(room(roomId), userId, userId, "join", null);
        }
    }

    /** The room ids a user is joined to. */
    public List<String> joinedRooms(String userId) {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (HsRoom r : rooms.values()) if (r.isJoined(userId)) out.add(r.id);
            return out;
        }
    }

    /** The bodies of the room's text messages, oldest first (redacted ones left out). */
    public List<String> messages(String roomId) {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (HsRoom.Ev e : room(roomId).events)
                if ("m.room.message".equals(e.type()) && str(e.content(), "body") != null) out.add(str(e.content(), "body"));
            return out;
        }
    }

    /** The contents of the room's messages (msgtype, body, url, info), oldest first (redacted ones left out). */
    public List<JsonObject> messageContents(String roomId) {
        synchronized (lock) {
            List<JsonObject> out = new ArrayList<>();
            for (HsRoom.Ev e : room(roomId).events)
                if ("m.room.message".equals(e.type()) && str(e.content(), "body") != null) out.add(e.content().deepCopy());
            return out;
        }
    }

    /** The bytes uploaded under one of this server's mxc:// URIs, or null. */
    public byte[] media(String mxcUri) {
        String prefix = "mxc://" + serverName + "/";
        synchronized (lock) {
            Media m = mxcUri != null && mxcUri.startsWith(prefix) ? media.get(mxcUri.substring(prefix.length())) : null;
            return m == null ? null : m.data;
        }
    }

    /** A user uploads a file and posts it as a message of msgtype (as another client would); returns the event id. */
    public String sendMedia(String roomId, String senderId, String msgtype, String name, String mimeType, byte[] data) {
        synchronized (lock) {
            HsRoom r = room(roomId);
            String why = r.checkSend(senderId, "m.room.message", false, null);
            if (why != null) throw new IllegalStateException(why);
            String id = randomId(24);
            media.put(id, new Media(id, mimeType, name, data));
            JsonObject c = obj("msgtype", msgtype, "body", name, "url", "mxc://" + serverName + "/" + id);
            c.add("info", obj("mimetype", mimeType, "size", data.length));
            return addEvent(r, "m.room.message", null, senderId, c, null, null).id();
        }
    }

    /** A member sets a user's power level in the room (as another client would), within the room's rules. */
    public void setPowerLevel(String roomId, String senderId, String userId, int level) {
        synchronized (lock) {
            HsRoom r = room(roomId);
            JsonObject pl = r.stateContent("m.room.power_levels", "").deepCopy();
            pl.getAsJsonObject("users").addProperty(userId, level);
            String why = r.checkSend(senderId, "m.room.power_levels", true, "");
            if (why == null) why = r.checkPowerLevels(senderId, pl);
            if (why != null) throw new IllegalStateException(why);
            addEvent(r, "m.room.power_levels", "", senderId, pl, null, null);
        }
    }

    /** The user's membership of the room ("join", "invite", "leave", "ban"), or null. */
    public String membership(String roomId, String userId) {
        synchronized (lock) {
            return room(roomId).membership(userId);
        }
    }

    /** The rooms with keys in the user's current key backup (none without a backup). */
    public List<String> backedUpRooms(String userId) {
        synchronized (lock) {
            User u = users.get(userId(userId));
            return u == null || u.backups.isEmpty() ? new ArrayList<>() : new ArrayList<>(currentBackup(u).rooms.keySet());
        }
    }

    /** The room's current name, or null. */
    public String roomName(String roomId) {
        synchronized (lock) {
            return room(roomId).name();
        }
    }

    public void stop() {
        pool.shutdownNow();
        timer.shutdownNow();
    }

    // ---- MatrixBridge: the platform's overlay (community and announcement rooms) ----

    /**
     * A published room with a public join rule, created by creatorMatrixId (joined, level 100).
     * The alias ("#compublic_x" or "#comannouncement_x", with or without ":server") becomes the
     * room's canonical alias. In an announcement room only level 100 may post.
     */
    @Override
    public String createRoom(String name, String topic, String alias, boolean encrypted, String creatorMatrixId) {
        synchronized (lock) {
            JsonObject body = new JsonObject();
            body.addProperty("preset", "public_chat");
            body.addProperty("visibility", "public");
            body.addProperty("name", name);
            if (topic != null) body.addProperty("topic", topic);
            if (alias != null) {
                String local = alias.startsWith("#") ? alias.substring(1) : alias;
                if (local.contains(":")) local = local.substring(0, local.indexOf(':'));
                body.addProperty("room_alias_name", local);
                if (local.startsWith("comannouncement_")) {
                    JsonObject pl = new JsonObject();
                    pl.addProperty("events_default", 100);
                    body.add("power_level_content_override", pl);
                }
            }
            JsonArray initial = new JsonArray();
            if (encrypted) initial.add(stateEvent("m.room.encryption", obj("algorithm", "m.megolm.v1.aes-sha2")));
            body.add("initial_state", initial);
            if (creatorMatrixId == null && users.isEmpty()) throw new IllegalStateException("No user to create the room");
            String creator = creatorMatrixId != null ? creatorMatrixId : users.keySet().iterator().next();
            try {
                return createRoom(creator, body);
            } catch (MxError e) {
                throw new IllegalStateException(e.errcode + ": " + e.getMessage());
            }
        }
    }

    /** Invited by a joined member allowed to invite (the creator first); nothing if already joined. */
    @Override
    public void invite(String roomId, String matrixUserId) {
        synchronized (lock) {
            HsRoom r = room(roomId);
            if (r.isJoined(matrixUserId) || "invite".equals(r.membership(matrixUserId))) return;
            List<String> inviters = new ArrayList<>();
            if (r.creator() != null) inviters.add(r.creator());
            inviters.addAll(r.members("join"));
            for (String by : inviters) {
                if (r.checkMembership(by, matrixUserId, "invite") == null) {
                    membership(r, by, matrixUserId, "invite", null);
                    return;
                }
            }
            throw new IllegalStateException("No member may invite " + matrixUserId + " to " + roomId);
        }
    }

    /** Everyone leaves (invites are rejected), the room leaves the directory and its aliases are freed. */
    @Override
    public void deleteRoom(String roomId) {
        synchronized (lock) {
            HsRoom r = room(roomId);
            for (String u : r.members("join", "invite")) membership(r, u, u, "leave", null);
            r.published = false;
            aliases.values().removeIf(roomId::equals);
        }
    }

    // =============================================================================================
    // Rooms: creation, events, membership (used by the handlers and the Java API, under the lock)
    // =============================================================================================

    HsRoom room(String roomId) {
        HsRoom r = rooms.get(roomId);
        if (r == null) throw new MxError(404, "M_NOT_FOUND", "Unknown room " + roomId);
        return r;
    }

    String createRoom(String creator, JsonObject body) {
        String preset = str(body, "preset");
        boolean isDirect = bool(body, "is_direct");
        if (preset == null) preset = "public".equals(str(body, "visibility")) ? "public_chat" : isDirect ? "trusted_private_chat" : "private_chat";
        String alias = null;
        if (str(body, "room_alias_name") != null) {
            String local = str(body, "room_alias_name");
            if (local.isEmpty() || local.contains(":") || local.contains(" ") || local.contains("#"))
                throw new MxError(400, "M_INVALID_PARAM", "Invalid characters in room alias");
            alias = "#" + local + ":" + serverName;
            if (aliases.containsKey(alias)) throw new MxError(400, "M_ROOM_IN_USE", "Room alias already taken");
        }
        List<String> invites = new ArrayList<>();
        if (body.get("invite") instanceof JsonArray)
            for (JsonElement e : body.getAsJsonArray("invite")) invites.add(e.getAsString());

        String roomId = "!" + randomId(18) + ":" + serverName;
        HsRoom r = new HsRoom(roomId, now());
        rooms.put(roomId, r);

        JsonObject create = body.get("creation_content") instanceof JsonObject ? body.getAsJsonObject("creation_content").deepCopy() : new JsonObject();
        create.addProperty("creator", creator);
        // The room version is always "1" here and a room_version in the request body is never
        // read, whereas the client-server spec lets createRoom pick the version and otherwise uses
        // the server's default version.
        create.addProperty("room_version", "1");
        addEvent(r, "m.room.create", "", creator, create, null, null);
        addEvent(r, "m.room.member", creator, creator, memberContent(creator, "join"), null, null);

        JsonObject pl = new JsonObject();
        JsonObject plUsers = new JsonObject();
        plUsers.addProperty(creator, 100);
        if ("trusted_private_chat".equals(preset)) for (String u : invites) plUsers.addProperty(u, 100);
        pl.add("users", plUsers);
        pl.addProperty("users_default", 0);
        JsonObject plEvents = new JsonObject();
        plEvents.addProperty("m.room.name", 50);
        plEvents.addProperty("m.room.power_levels", 100);
        plEvents.addProperty("m.room.history_visibility", 100);
        plEvents.addProperty("m.room.canonical_alias", 50);
        plEvents.addProperty("m.room.avatar", 50);
        plEvents.addProperty("m.room.encryption", 100);
        pl.add("events", plEvents);
        pl.addProperty("events_default", 0);
        pl.addProperty("state_default", 50);
        pl.addProperty("ban", 50);
        pl.addProperty("kick", 50);
        pl.addProperty("redact", 50);
        pl.addProperty("invite", 0);
        if (body.get("power_level_content_override") instanceof JsonObject)
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("power_level_content_override").entrySet())
                pl.add(e.getKey(), e.getValue().deepCopy());
        addEvent(r, "m.room.power_levels", "", creator, pl, null, null);

        if (alias != null) {
            aliases.put(alias, roomId);
            addEvent(r, "m.room.canonical_alias", "", creator, obj("alias", alias), null, null);
            JsonObject al = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(alias);
            al.add("aliases", list);
            addEvent(r, "m.room.aliases", serverName, creator, al, null, null);
        }
        addEvent(r, "m.room.join_rules", "", creator, obj("join_rule", "public_chat".equals(preset) ? "public" : "invite"), null, null);
        addEvent(r, "m.room.history_visibility", "", creator, obj("history_visibility", "shared"), null, null);
        addEvent(r, "m.room.guest_access", "", creator, obj("guest_access", "public_chat".equals(preset) ? "forbidden" : "can_join"), null, null);
        if (body.get("initial_state") instanceof JsonArray) {
            for (JsonElement e : body.getAsJsonArray("initial_state")) {
                JsonObject s = e.getAsJsonObject();
                String key = str(s, "state_key") == null ? "" : str(s, "state_key");
                addEvent(r, str(s, "type"), key, creator, s.getAsJsonObject("content").deepCopy(), null, null);
            }
        }
        if (str(body, "name") != null) addEvent(r, "m.room.name", "", creator, obj("name", str(body, "name")), null, null);
        if (str(body, "topic") != null) addEvent(r, "m.room.topic", "", creator, obj("topic", str(body, "topic")), null, null);
        for (String u : invites) {
            JsonObject c = memberContent(u, "invite");
            if (isDirect) c.addProperty("is_direct", true);
            addEvent(r, "m.room.member", u, creator, c, null, null);
        }
        r.published = "public".equals(str(body, "visibility"));
        return roomId;
    }

    JsonObject memberContent(String userId, String membership) {
        JsonObject c = obj("membership", membership);
        User u = users.get(userId);
        if (u != null && u.displayName != null) c.addProperty("displayname", u.displayName);
        if (u != null && u.avatarUrl != null) c.addProperty("avatar_url", u.avatarUrl);
        return c;
    }

    /** Changes target's membership as sender, after the protocol's checks. */
    HsRoom.Ev membership(HsRoom r, String sender, String target, String membership, String reason) {
        String why = r.checkMembership(sender, target, membership);
        if (why != null) throw new MxError(403, "M_FORBIDDEN", why);
        JsonObject c = memberContent(target, membership);
        if (reason != null) c.addProperty("reason", reason);
        return addEvent(r, "m.room.member", target, sender, c, null, null);
    }

    HsRoom.Ev addEvent(HsRoom r, String type, String stateKey, String sender, JsonObject content, Device dev, String txnId) {
        long p = ++pos;
        JsonObject ev = new JsonObject();
        ev.addProperty("event_id", "$" + randomId(22) + ":" + serverName);
        ev.addProperty("type", type);
        ev.addProperty("room_id", r.id);
        ev.addProperty("sender", sender);
        ev.addProperty("origin_server_ts", now());
        ev.add("content", content);
        if (stateKey != null) {
            ev.addProperty("state_key", stateKey);
            HsRoom.Ev prev = r.state(type, stateKey);
            if (prev != null) {
                JsonObject unsigned = new JsonObject();
                unsigned.add("prev_content", prev.content().deepCopy());
                unsigned.addProperty("prev_sender", prev.sender());
                unsigned.addProperty("replaces_state", prev.id());
                ev.add("unsigned", unsigned);
            }
        }
        HsRoom.Ev e = new HsRoom.Ev(p, ev, txnId, dev == null ? null : dev.id);
        r.events.add(e);
        r.byId.put(e.id(), e);
        if (stateKey != null) r.state.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(stateKey, e);
        if (dev != null && txnId != null) dev.txns.put(r.id + "/" + txnId, e.id());
        if ("m.room.message".equals(type) || "m.room.encrypted".equals(type)) firePushers(r, e);
        lock.notifyAll();
        return e;
    }

    /** A change that wakes waiting /sync requests without a room event (typing, receipts, account data). */
    long bump() {
        lock.notifyAll();
        return ++pos;
    }

    // =============================================================================================
    // HTTP
    // =============================================================================================

    private void handle(HttpExchange ex) {
        try {
            pool.execute(() -> process(ex));
        } catch (java.util.concurrent.RejectedExecutionException stopped) {
            ex.close();
        }
    }

    private void process(HttpExchange ex) {
        Object out;
        int status = 200;
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String raw = ex.getRequestURI().getRawPath().substring("/_matrix/".length());
            String[] segs = raw.split("/", -1);
            for (int i = 0; i < segs.length; i++) segs[i] = decode(segs[i]);
            if (segs.length > 2 && "client".equals(segs[0]) && ("v3".equals(segs[1]) || "unstable".equals(segs[1]))) segs[1] = "r0";
            if (segs.length > 2 && "media".equals(segs[0]) && "v3".equals(segs[1])) segs[1] = "r0";
            byte[] body = ex.getRequestBody().readAllBytes();
            Req req = new Req(method, ex.getRemoteAddress().getAddress().getHostAddress(), query(ex.getRequestURI().getRawQuery()), body,
                    ex.getRequestHeaders().getFirst("Content-Type"));
            Route route = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                if (!matches(r, segs, null)) continue;
                pathKnown = true;
                if (r.method.equals(method)) {
                    route = r;
                    break;
                }
            }
            if ("OPTIONS".equals(method)) {
                out = new JsonObject();
            } else if (route == null) {
                throw pathKnown ? new MxError(405, "M_UNRECOGNIZED", "Method not allowed") : new MxError(404, "M_UNRECOGNIZED", "Unrecognized request");
            } else {
                matches(route, segs, req.params);
                String token = req.q("access_token");
                String authz = ex.getRequestHeaders().getFirst("Authorization");
                if (token == null && authz != null && authz.startsWith("Bearer ")) token = authz.substring(7).trim();
                synchronized (lock) {
                    if (route.auth) {
                        if (token == null) throw new MxError(401, "M_MISSING_TOKEN", "Missing access token");
                        req.device = tokens.get(token);
                        if (req.device == null) throw new MxError(401, "M_UNKNOWN_TOKEN", "Unrecognised access token");
                        req.user = users.get(req.device.userId);
                        req.device.lastSeenTs = now();
                        req.device.lastSeenIp = req.remote;
                    }
                    out = route.handler.handle(req);
                }
            }
        } catch (MxError e) {
            status = e.status;
            JsonObject err = obj("errcode", e.errcode, "error", e.getMessage());
            if (e.extra != null) for (Map.Entry<String, JsonElement> en : e.extra.entrySet()) err.add(en.getKey(), en.getValue());
            out = err;
        } catch (InterruptedException stopped) {
            ex.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = obj("errcode", "M_UNKNOWN", "error", String.valueOf(e));
        }
        try {
            Resp resp = out instanceof Resp ? (Resp) out
                    : new Resp(status, "application/json", GSON.toJson(out == null ? new JsonObject() : (JsonElement) out).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.getResponseHeaders().set("Content-Type", resp.type);
            // Only Access-Control-Allow-Origin is added, for OPTIONS as for any other method. The
            // client-server spec also has homeservers send Access-Control-Allow-Methods and
            // Access-Control-Allow-Headers, so a browser preflight that relies on those headers
            // gets no answer to them here.
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            if (resp.body.length == 0) {
                ex.sendResponseHeaders(resp.status, -1);
            } else {
                ex.sendResponseHeaders(resp.status, resp.body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(resp.body);
                }
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static boolean matches(Route r, String[] segs, Map<String, String> params) {
        if (r.parts.length != segs.length) return false;
        for (int i = 0; i < segs.length; i++) {
            String part = r.parts[i];
            if (part.startsWith("{")) {
                if (segs[i].isEmpty() && !"{key}".equals(part)) return false;
                if (params != null) params.put(part.substring(1, part.length() - 1), segs[i]);
            } else if (!part.equals(segs[i])) {
                return false;
            }
        }
        return true;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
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

    private void on(String method, String template, Handler h) {
        routes.add(new Route(method, template, true, h));
    }

    private void open(String method, String template, Handler h) {
        routes.add(new Route(method, template, false, h));
    }

    private void routes() {
        String c = "client/r0/";
        open("GET", "client/versions", r -> obj("versions", arr("r0.5.0", "r0.6.1")));
        open("GET", c + "login", r -> obj("flows", arr(obj("type", "m.login.password"))));
        open("POST", c + "login", this::login);
        on("POST", c + "logout", r -> {
            deleteDevice(r.user, r.device.id);
            return null;
        });
        on("POST", c + "logout/all", r -> {
            for (String d : new ArrayList<>(r.user.devices.keySet())) deleteDevice(r.user, d);
            return null;
        });
        on("GET", c + "account/whoami", r -> obj("user_id", r.user.id, "device_id", r.device.id));
        on("GET", c + "sync", r -> HsSync.sync(this, r));
        on("POST", c + "createRoom", this::createRoomRequest);
        on("PUT", c + "rooms/{room}/send/{type}/{txn}", this::send);
        on("PUT", c + "rooms/{room}/redact/{event}/{txn}", this::redact);
        on("GET", c + "rooms/{room}/messages", r -> HsSync.messages(this, r));
        on("GET", c + "rooms/{room}/context/{event}", r -> HsSync.context(this, r));
        on("GET", c + "rooms/{room}/event/{event}", r -> HsSync.event(this, r));
        on("GET", c + "rooms/{room}/state", r -> HsSync.state(this, r));
        on("GET", c + "rooms/{room}/state/{type}", r -> HsSync.stateEvent(this, r, ""));
        on("GET", c + "rooms/{room}/state/{type}/{key}", r -> HsSync.stateEvent(this, r, r.p("key")));
        on("PUT", c + "rooms/{room}/state/{type}", r -> putState(r, ""));
        on("PUT", c + "rooms/{room}/state/{type}/{key}", r -> putState(r, r.p("key")));
        on("GET", c + "rooms/{room}/members", r -> HsSync.members(this, r));
        on("GET", c + "rooms/{room}/joined_members", r -> HsSync.joinedMembers(this, r));
        on("POST", c + "rooms/{room}/join", r -> join(r, r.p("room")));
        on("POST", c + "join/{room}", r -> join(r, r.p("room")));
        on("POST", c + "rooms/{room}/leave", r -> {
            membership(room(r.p("room")), r.user.id, r.user.id, "leave", str(r.json(), "reason"));
            return null;
        });
        // Forgetting a room is accepted and changes nothing here, even while the user is still
        // joined. In the client-server spec a user must have left the room before forgetting it,
        // and afterwards the room's history is no longer served to them.
        on("POST", c + "rooms/{room}/forget", r -> null);
        on("POST", c + "rooms/{room}/invite", r -> {
            membership(room(r.p("room")), r.user.id, need(r.json(), "user_id"), "invite", null);
            return null;
        });
        on("POST", c + "rooms/{room}/kick", r -> {
            JsonObject b = r.json();
            membership(room(r.p("room")), r.user.id, need(b, "user_id"), "leave", str(b, "reason"));
            return null;
        });
        on("POST", c + "rooms/{room}/ban", r -> {
            JsonObject b = r.json();
            membership(room(r.p("room")), r.user.id, need(b, "user_id"), "ban", str(b, "reason"));
            return null;
        });
        on("POST", c + "rooms/{room}/unban", r -> {
            String target = need(r.json(), "user_id");
            HsRoom room = room(r.p("room"));
            if (!"ban".equals(room.membership(target))) throw new MxError(403, "M_FORBIDDEN", target + " is not banned");
            membership(room, r.user.id, target, "leave", null);
            return null;
        });
        on("PUT", c + "rooms/{room}/typing/{user}", this::typing);
        on("POST", c + "rooms/{room}/receipt/{type}/{event}", r -> receipt(r, r.p("event")));
        on("POST", c + "rooms/{room}/read_markers", r -> {
            String id = str(r.json(), "m.read");
            return id == null ? null : receipt(r, id);
        });
        on("POST", c + "search", r -> HsSync.search(this, r));
        on("GET", c + "user/{user}/rooms/{room}/tags", r -> {
            ownUser(r);
            Data d = roomData(r.user.id, room(r.p("room"))).get("m.tag");
            return d == null ? obj("tags", new JsonObject()) : d.content.deepCopy();
        });
        on("PUT", c + "user/{user}/rooms/{room}/tags/{tag}", r -> tag(r, r.json()));
        on("DELETE", c + "user/{user}/rooms/{room}/tags/{tag}", r -> tag(r, null));
        on("GET", c + "user/{user}/account_data/{type}", r -> {
            ownUser(r);
            Data d = r.user.accountData.get(r.p("type"));
            if (d == null) throw new MxError(404, "M_NOT_FOUND", "Account data not found");
            return d.content.deepCopy();
        });
        on("PUT", c + "user/{user}/account_data/{type}", r -> {
            ownUser(r);
            r.user.accountData.put(r.p("type"), new Data(bump(), r.json()));
            return null;
        });
        on("GET", c + "user/{user}/rooms/{room}/account_data/{type}", r -> {
            ownUser(r);
            Data d = roomData(r.user.id, room(r.p("room"))).get(r.p("type"));
            if (d == null) throw new MxError(404, "M_NOT_FOUND", "Account data not found");
            return d.content.deepCopy();
        });
        on("PUT", c + "user/{user}/rooms/{room}/account_data/{type}", r -> {
            ownUser(r);
            roomData(r.user.id, room(r.p("room"))).put(r.p("type"), new Data(bump(), r.json()));
            return null;
        });
        on("GET", c + "devices", r -> {
            JsonArray list = new JsonArray();
            for (Device d : r.user.devices.values()) list.add(deviceJson(d));
            return obj("devices", list);
        });
        on("GET", c + "devices/{device}", r -> deviceJson(device(r.user, r.p("device"))));
        on("PUT", c + "devices/{device}", r -> {
            Device d = device(r.user, r.p("device"));
            if (str(r.json(), "display_name") != null) d.displayName = str(r.json(), "display_name");
            return null;
        });
        on("DELETE", c + "devices/{device}", r -> {
            device(r.user, r.p("device"));
            userInteractiveAuth(r);
            deleteDevice(r.user, r.p("device"));
            return null;
        });
        on("POST", c + "delete_devices", r -> {
            userInteractiveAuth(r);
            JsonObject b = r.json();
            if (b.get("devices") instanceof JsonArray)
                for (JsonElement e : b.getAsJsonArray("devices")) deleteDevice(r.user, e.getAsString());
            return null;
        });
        on("POST", c + "keys/query", this::keysQuery);
        // Uploaded device keys and one-time keys are thrown away, and the reply always has empty
        // counts. Under the spec the server stores them and reports how many one-time keys it
        // holds for each algorithm.
        on("POST", c + "keys/upload", r -> obj("one_time_key_counts", new JsonObject()));
        on("GET", c + "pushers", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : r.user.pushers) list.add(p.deepCopy());
            return obj("pushers", list);
        });
        on("POST", c + "pushers/set", this::setPusher);
        open("GET", c + "profile/{user}", r -> {
            User u = user(r.p("user"));
            JsonObject o = new JsonObject();
            if (u.displayName != null) o.addProperty("displayname", u.displayName);
            if (u.avatarUrl != null) o.addProperty("avatar_url", u.avatarUrl);
            return o;
        });
        open("GET", c + "profile/{user}/displayname", r -> obj("displayname", user(r.p("user")).displayName));
        open("GET", c + "profile/{user}/avatar_url", r -> obj("avatar_url", user(r.p("user")).avatarUrl));
        on("PUT", c + "profile/{user}/displayname", r -> {
            ownUser(r);
            r.user.displayName = str(r.json(), "displayname");
            return null;
        });
        on("PUT", c + "profile/{user}/avatar_url", r -> {
            ownUser(r);
            r.user.avatarUrl = str(r.json(), "avatar_url");
            return null;
        });
        // Resolving an alias needs an access token here, but the client-server spec does not
        // require authentication for this endpoint.
        on("GET", c + "directory/room/{alias}", r -> {
            String id = aliases.get(r.p("alias"));
            if (id == null) throw new MxError(404, "M_NOT_FOUND", "Room alias " + r.p("alias") + " not found");
            return obj("room_id", id, "servers", arr(serverName));
        });
        // Listing public rooms needs an access token here, and any limit, since or server
        // parameter is ignored. The client-server spec serves GET publicRooms without
        // authentication and pages the list through limit and the next_batch/since tokens.
        on("GET", c + "publicRooms", r -> HsSync.publicRooms(this, null));
        // Only filter.generic_search_term is passed on. Limit, since, server and
        // include_all_networks in the body are not read, so every matching published room comes
        // back in a single reply with no pagination.
        on("POST", c + "publicRooms", r -> {
            JsonObject f = r.json().getAsJsonObject("filter");
            return HsSync.publicRooms(this, f == null ? null : str(f, "generic_search_term"));
        });
        on("GET", c + "room_keys/version", r -> backupJson(currentBackup(r.user)));
        on("GET", c + "room_keys/version/{v}", r -> backupJson(backup(r.user, r.p("v"))));
        on("POST", c + "room_keys/version", r -> {
            JsonObject b = r.json();
            int v = r.user.backups.isEmpty() ? 1 : r.user.backups.lastKey() + 1;
            r.user.backups.put(v, new Backup(v, need(b, "algorithm"), b.getAsJsonObject("auth_data")));
            return obj("version", String.valueOf(v));
        });
        on("PUT", c + "room_keys/version/{v}", r -> {
            Backup bk = backup(r.user, r.p("v"));
            JsonObject b = r.json();
            if (b.get("auth_data") instanceof JsonObject) bk.authData = b.getAsJsonObject("auth_data");
            return null;
        });
        on("DELETE", c + "room_keys/version/{v}", r -> {
            backup(r.user, r.p("v"));
            r.user.backups.remove(Integer.parseInt(r.p("v")));
            return null;
        });
        on("GET", c + "room_keys/keys", r -> {
            Backup bk = backupForKeys(r);
            return obj("rooms", bk.rooms.deepCopy());
        });
        on("PUT", c + "room_keys/keys", r -> {
            Backup bk = backupForKeys(r);
            JsonObject rooms = r.json().getAsJsonObject("rooms");
            if (rooms != null) for (Map.Entry<String, JsonElement> e : rooms.entrySet()) {
                JsonObject sessions = e.getValue().getAsJsonObject().getAsJsonObject("sessions");
                if (sessions != null) for (Map.Entry<String, JsonElement> s : sessions.entrySet())
                    putRoomKey(bk, e.getKey(), s.getKey(), s.getValue().getAsJsonObject());
            }
            return obj("etag", String.valueOf(++bk.etag), "count", countKeys(bk));
        });
        on("PUT", c + "room_keys/keys/{room}/{session}", r -> {
            Backup bk = backupForKeys(r);
            putRoomKey(bk, r.p("room"), r.p("session"), r.json());
            return obj("etag", String.valueOf(++bk.etag), "count", countKeys(bk));
        });
        on("GET", "media/r0/config", r -> obj("m.upload.size", MAX_UPLOAD));
        on("POST", "media/r0/upload", this::upload);
        open("GET", "media/r0/download/{server}/{id}", r -> HsMedia.download(this, r));
        open("GET", "media/r0/download/{server}/{id}/{name}", r -> HsMedia.download(this, r));
        open("GET", "media/r0/thumbnail/{server}/{id}", r -> HsMedia.thumbnail(this, r));
    }

    // ---- handlers ----

    private Object login(Req r) {
        JsonObject b = r.json();
        String type = str(b, "type");
        if (type != null && !"m.login.password".equals(type)) throw new MxError(400, "M_UNKNOWN", "Unknown login type " + type);
        String who = b.get("identifier") instanceof JsonObject ? str(b.getAsJsonObject("identifier"), "user") : null;
        if (who == null) who = str(b, "user");
        if (who == null) throw new MxError(400, "M_MISSING_PARAM", "No user given");
        User u = users.get(userId(who));
        if (u == null || u.password == null || !u.password.equals(str(b, "password")))
            throw new MxError(403, "M_FORBIDDEN", "Invalid username or password");
        String deviceId = str(b, "device_id");
        if (deviceId == null) deviceId = randomId(10).toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "X");
        Device old = u.devices.get(deviceId);
        if (old != null) tokens.remove(old.token);
        Device d = new Device(deviceId, u.id, "syt_" + randomId(32));
        d.displayName = str(b, "initial_device_display_name") != null ? str(b, "initial_device_display_name") : old != null ? old.displayName : null;
        d.lastSeenTs = now();
        d.lastSeenIp = r.remote;
        u.devices.put(deviceId, d);
        tokens.put(d.token, d);
        return obj("user_id", u.id, "access_token", d.token, "device_id", d.id, "home_server", serverName);
    }

    private Object createRoomRequest(Req r) {
        JsonObject b = r.json();
        String id = createRoom(r.user.id, b);
        JsonObject out = obj("room_id", id);
        if (str(b, "room_alias_name") != null) out.addProperty("room_alias", "#" + str(b, "room_alias_name") + ":" + serverName);
        return out;
    }

    private Object send(Req r) {
        HsRoom room = room(r.p("room"));
        String known = r.device.txns.get(room.id + "/" + r.p("txn"));
        if (known != null) return obj("event_id", known);
        String type = r.p("type");
        String why = room.checkSend(r.user.id, type, false, null);
        if (why != null) throw new MxError(403, "M_FORBIDDEN", why);
        return obj("event_id", addEvent(room, type, null, r.user.id, r.json(), r.device, r.p("txn")).id());
    }

    private Object redact(Req r) {
        HsRoom room = room(r.p("room"));
        String known = r.device.txns.get(room.id + "/" + r.p("txn"));
        if (known != null) return obj("event_id", known);
        HsRoom.Ev target = room.byId.get(r.p("event"));
        if (target == null) throw new MxError(404, "M_NOT_FOUND", "Event not found");
        String why = room.checkRedact(r.user.id, target);
        if (why != null) throw new MxError(403, "M_FORBIDDEN", why);
        JsonObject content = new JsonObject();
        if (str(r.json(), "reason") != null) content.addProperty("reason", str(r.json(), "reason"));
        HsRoom.Ev red = addEvent(room, "m.room.redaction", null, r.user.id, content, r.device, r.p("txn"));
        red.json.addProperty("redacts", target.id());
        JsonObject pruned = HsRoom.prunedContent(target.type(), target.content());
        target.json.add("content", pruned);
        target.redactedBecause = red.json.deepCopy();
        return obj("event_id", red.id());
    }

    private Object putState(Req r, String key) {
        HsRoom room = room(r.p("room"));
        String type = r.p("type");
        JsonObject content = r.json();
        if ("m.room.member".equals(type)) {
            String ms = need(content, "membership");
            return obj("event_id", membership(room, r.user.id, key, ms, str(content, "reason")).id());
        }
        String why = room.checkSend(r.user.id, type, true, key);
        if (why == null && "m.room.power_levels".equals(type)) why = room.checkPowerLevels(r.user.id, content);
        if (why != null) throw new MxError(403, "M_FORBIDDEN", why);
        if ("m.room.canonical_alias".equals(type) && str(content, "alias") != null) {
            String owner = aliases.get(str(content, "alias"));
            if (owner != null && !owner.equals(room.id)) throw new MxError(400, "M_BAD_ALIAS", "Alias points to another room");
        }
        return obj("event_id", addEvent(room, type, key, r.user.id, content, r.device, null).id());
    }

    private Object join(Req r, String roomOrAlias) {
        String id = roomOrAlias.startsWith("#") ? aliases.get(roomOrAlias) : roomOrAlias;
        if (id == null) throw new MxError(404, "M_NOT_FOUND", "Room alias " + roomOrAlias + " not found");
        membership(room(id), r.user.id, r.user.id, "join", null);
        return obj("room_id", id);
    }

    private Object typing(Req r) {
        if (!r.user.id.equals(r.p("user"))) throw new MxError(403, "M_FORBIDDEN", "Cannot set another user's typing state");
        HsRoom room = room(r.p("room"));
        if (!room.isJoined(r.user.id)) throw new MxError(403, "M_FORBIDDEN", "You are not in this room");
        JsonObject b = r.json();
        typing(room, r.user.id, bool(b, "typing"), b.has("timeout") ? Math.max(1, b.get("timeout").getAsLong()) : 30000);
        return null;
    }

    private void typing(HsRoom room, String userId, boolean on, long timeout) {
        if (on) {
            long until = now() + timeout;
            room.typing.put(userId, until);
            room.typed.add(userId);
            timer.schedule(() -> {
                synchronized (lock) {
                    Long t = room.typing.get(userId);
                    if (t != null && t <= now()) {
                        room.typing.remove(userId);
                        room.typingPos = bump();
                    }
                }
            }, timeout, TimeUnit.MILLISECONDS);
        } else {
            room.typing.remove(userId);
        }
        room.typingPos = bump();
    }

    private Object receipt(Req r, String eventId) {
        HsRoom room = room(r.p("room"));
        if (!room.byId.containsKey(eventId)) throw new MxError(404, "M_NOT_FOUND", "Event not found");
        room.receipts.put(r.user.id, eventId);
        room.receiptTs.put(r.user.id, now());
        room.receiptPos = bump();
        return null;
    }

    private Object tag(Req r, JsonObject order) {
        ownUser(r);
        HsRoom room = room(r.p("room"));
        Map<String, Data> data = roomData(r.user.id, room);
        Data cur = data.get("m.tag");
        JsonObject content = cur == null ? obj("tags", new JsonObject()) : cur.content.deepCopy();
        JsonObject tags = content.getAsJsonObject("tags");
        if (order == null) tags.remove(r.p("tag"));
        else tags.add(r.p("tag"), order);
        data.put("m.tag", new Data(bump(), content));
        return null;
    }

    Map<String, Data> roomData(String userId, HsRoom room) {
        return room.accountData.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    private void ownUser(Req r) {
        if (!r.user.id.equals(r.p("user"))) throw new MxError(403, "M_FORBIDDEN", "Cannot access another user's data");
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) throw new MxError(404, "M_NOT_FOUND", "Profile was not found");
        return u;
    }

    private static Device device(User u, String id) {
        Device d = u.devices.get(id);
        if (d == null) throw new MxError(404, "M_NOT_FOUND", "Unknown device");
        return d;
    }

    private JsonObject deviceJson(Device d) {
        JsonObject o = obj("device_id", d.id, "display_name", d.displayName, "last_seen_ip", d.lastSeenIp, "user_id", d.userId);
        o.addProperty("last_seen_ts", d.lastSeenTs);
        return o;
    }

    private void deleteDevice(User u, String deviceId) {
        Device d = u.devices.remove(deviceId);
        if (d != null) tokens.remove(d.token);
        u.pushers.removeIf(p -> deviceId.equals(str(p, "device_id")));
    }

    /**
     * User-interactive authentication with the password stage: without "auth" a 401 gives the flows
     * and a session; with it the password must be the user's (and a named user must be this one).
     */
    private void userInteractiveAuth(Req r) {
        JsonObject auth = r.json().getAsJsonObject("auth");
        if (auth == null) {
            String session = randomId(24);
            uiaSessions.put(session, r.user.id);
            MxError e = new MxError(401, "M_UNAUTHORIZED", "Authentication required");
            e.extra = obj("session", session, "flows", arr(obj("stages", arr("m.login.password"))), "params", new JsonObject());
            throw e;
        }
        String type = str(auth, "type");
        if (type != null && !"m.login.password".equals(type)) throw new MxError(401, "M_UNAUTHORIZED", "Unsupported stage " + type);
        String who = auth.get("identifier") instanceof JsonObject ? str(auth.getAsJsonObject("identifier"), "user") : str(auth, "user");
        if (who != null && !userId(who).equals(r.user.id)) throw new MxError(403, "M_FORBIDDEN", "Authenticated as another user");
        if (r.user.password == null || !r.user.password.equals(str(auth, "password")))
            throw new MxError(401, "M_FORBIDDEN", "Invalid password");
        // The session is optional and is never checked against the ones handed out in the 401, so
        // a request with any session or with none passes once the password matches. In the spec
        // the auth dict carries the session that the server's 401 returned.
        if (str(auth, "session") != null) uiaSessions.remove(str(auth, "session"));
    }

    private Object keysQuery(Req r) {
        JsonObject want = r.json().getAsJsonObject("device_keys");
        JsonObject out = new JsonObject();
        if (want != null) for (Map.Entry<String, JsonElement> e : want.entrySet()) {
            User u = users.get(e.getKey());
            JsonObject devs = new JsonObject();
            if (u != null) for (Device d : u.devices.values()) {
                // Each device is listed with the same two fixed algorithms. Its keys object is
                // empty and it carries no signatures, because uploads are never stored. Under the
                // spec this reply holds the identity keys and signatures that the device uploaded.
                JsonObject dk = obj("user_id", u.id, "device_id", d.id, "algorithms", arr("m.olm.v1.curve25519-aes-sha2", "m.megolm.v1.aes-sha2"));
                dk.add("keys", new JsonObject());
                JsonObject unsigned = new JsonObject();
                if (d.displayName != null) unsigned.addProperty("device_display_name", d.displayName);
                dk.add("unsigned", unsigned);
                devs.add(d.id, dk);
            }
            out.add(e.getKey(), devs);
        }
        return obj("device_keys", out, "failures", new JsonObject());
    }

    private Object setPusher(Req r) {
        JsonObject b = r.json();
        String key = need(b, "pushkey"), appId = need(b, "app_id");
        Iterator<JsonObject> it = r.user.pushers.iterator();
        if (!bool(b, "append")) {
            while (it.hasNext()) {
                JsonObject p = it.next();
                if (key.equals(str(p, "pushkey")) && appId.equals(str(p, "app_id"))) it.remove();
            }
        }
        if (b.get("kind") == null || b.get("kind").isJsonNull()) return null;
        JsonObject p = b.deepCopy();
        p.remove("append");
        p.addProperty("device_id", r.device.id);
        r.user.pushers.add(p);
        return null;
    }

    private Backup currentBackup(User u) {
        if (u.backups.isEmpty()) throw new MxError(404, "M_NOT_FOUND", "No current backup version");
        return u.backups.lastEntry().getValue();
    }

    private Backup backup(User u, String v) {
        Backup b = null;
        try {
            b = u.backups.get(Integer.parseInt(v));
        } catch (NumberFormatException ignored) {
            // not a version we gave
        }
        if (b == null) throw new MxError(404, "M_NOT_FOUND", "Unknown backup version");
        return b;
    }

    private Backup backupForKeys(Req r) {
        Backup cur = currentBackup(r.user);
        String v = r.q("version");
        if (v == null) throw new MxError(400, "M_MISSING_PARAM", "Missing version");
        if (!String.valueOf(cur.version).equals(v)) {
            MxError e = new MxError(403, "M_WRONG_ROOM_KEYS_VERSION", "Wrong backup version");
            e.extra = obj("current_version", String.valueOf(cur.version));
            throw e;
        }
        return cur;
    }

    private static void putRoomKey(Backup bk, String roomId, String sessionId, JsonObject data) {
        JsonObject room = bk.rooms.getAsJsonObject(roomId);
        if (room == null) {
            room = obj("sessions", new JsonObject());
            bk.rooms.add(roomId, room);
        }
        // A session key sent again always replaces the stored one. The key-backup rules in the
        // spec instead keep the better of the two, judged by is_verified, then
        // first_message_index, then forwarded_count.
        room.getAsJsonObject("sessions").add(sessionId, data);
    }

    private static int countKeys(Backup bk) {
        int n = 0;
        for (Map.Entry<String, JsonElement> e : bk.rooms.entrySet()) n += e.getValue().getAsJsonObject().getAsJsonObject("sessions").size();
        return n;
    }

    private JsonObject backupJson(Backup b) {
        JsonObject o = obj("version", String.valueOf(b.version), "algorithm", b.algorithm, "etag", String.valueOf(b.etag));
        o.add("auth_data", b.authData == null ? new JsonObject() : b.authData.deepCopy());
        o.addProperty("count", countKeys(b));
        return o;
    }

    private Object upload(Req r) {
        if (r.body.length > MAX_UPLOAD) throw new MxError(413, "M_TOO_LARGE", "Upload is larger than " + MAX_UPLOAD + " bytes");
        String id = randomId(24);
        String type = r.contentType != null ? r.contentType : "application/octet-stream";
        media.put(id, new Media(id, type, r.q("filename"), r.body));
        return obj("content_uri", "mxc://" + serverName + "/" + id);
    }

    // ---- push (the pushers the clients set) ----

    private void firePushers(HsRoom r, HsRoom.Ev e) {
        for (String member : r.members("join")) {
            if (member.equals(e.sender())) continue;
            User u = users.get(member);
            if (u == null || u.pushers.isEmpty()) continue;
            int unread = HsSync.unread(this, r, member)[0] + 1;
            for (JsonObject p : u.pushers) {
                JsonObject data = p.getAsJsonObject("data");
                JsonObject n = new JsonObject();
                n.addProperty("event_id", e.id());
                n.addProperty("room_id", r.id);
                if (data == null || !"event_id_only".equals(str(data, "format"))) {
                    n.addProperty("type", e.type());
                    n.addProperty("sender", e.sender());
                    n.add("content", e.content().deepCopy());
                }
                n.add("counts", obj("unread", unread));
                JsonObject dev = obj("app_id", str(p, "app_id"), "pushkey", str(p, "pushkey"));
                if (data != null) dev.add("data", data.deepCopy());
                n.add("devices", arr(dev));
                JsonObject body = new JsonObject();
                body.add("notification", n);
                deliver(str(p, "pushkey"), data == null ? null : str(data, "url"), body);
            }
        }
    }

    private void deliver(String pushkey, String url, JsonObject body) {
        BiConsumer<String, JsonObject> sink = notifySink;
        if (sink != null) {
            pool.execute(() -> sink.accept(pushkey, body));
            return;
        }
        if (url == null || !url.startsWith("http")) return;
        pool.execute(() -> {
            try {
                if (pushClient == null) pushClient = HttpClient.newHttpClient();
                pushClient.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build(), HttpResponse.BodyHandlers.discarding());
            } catch (Exception ignored) {
                // the push gateway is not reachable: the client still gets the event by /sync
            }
        });
    }

    // =============================================================================================
    // JSON helpers
    // =============================================================================================

    /** Wall-clock time from the JDK, so a test's paused clock (Robolectric) does not stop the homeserver's. */
    static long now() {
        return java.time.Clock.systemUTC().millis();
    }

    String randomId(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    static String str(JsonObject o, String k) {
        if (o == null) return null;
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    static String need(JsonObject o, String k) {
        String v = str(o, k);
        if (v == null) throw new MxError(400, "M_MISSING_PARAM", "Missing " + k);
        return v;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object v : items) {
            if (v instanceof JsonElement) a.add((JsonElement) v);
            else a.add(String.valueOf(v));
        }
        return a;
    }

    private static JsonObject stateEvent(String type, JsonObject content) {
        JsonObject o = obj("type", type, "state_key", "");
        o.add("content", content);
        return o;
    }
}
