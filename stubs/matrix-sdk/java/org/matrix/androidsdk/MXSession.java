// Stand-in for org.matrix.androidsdk.MXSession (Matrix Android SDK, not served here): a logged-in
// session on the homeserver. It runs the sync stream (GET /sync: an initial sync, then long-polls
// from the last token) on its own thread and applies each reply to the store on the main thread,
// telling the data handler's listeners (initial sync complete, new rooms, live events, chunk
// processed). The stream can be paused, resumed, or caught up once while paused. It also
// creates rooms, lists and deletes devices, searches messages, orders tags, and holds the
// media cache, the content manager and the crypto module (no end-to-end encryption).
package org.matrix.androidsdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.matrix.androidsdk.core.ContentManager;
import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.crypto.model.rest.DeviceInfo;
import org.matrix.androidsdk.crypto.model.rest.DevicesListResponse;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.store.MXFileStore;
import org.matrix.androidsdk.db.MXMediaCache;
import org.matrix.androidsdk.rest.model.CreateRoomParams;
import org.matrix.androidsdk.rest.model.User;
import org.matrix.androidsdk.rest.model.login.Credentials;
import org.matrix.androidsdk.rest.model.search.SearchResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class MXSession {
    private static final String LOG_TAG = "MXSession";
    private static final String VERSION = "0.9.stand-in";
    private static final int LONG_POLL_MS = 30000;

    public static class Builder {
        private final HomeServerConnectionConfig config;
        private final MXDataHandler dataHandler;
        private final Context context;

        public Builder(HomeServerConnectionConfig config, MXDataHandler dataHandler, Context context) {
            this.config = config;
            this.dataHandler = dataHandler;
            this.context = context;
        }

        public MXSession build() {
            return new MXSession(config, dataHandler, context);
        }
    }

    private final HomeServerConnectionConfig config;
    private final MXDataHandler dataHandler;
    private final Context context;
    private final MXHttp http;
    private final ContentManager contentManager;
    private final MXMediaCache mediaCache;
    private final User myUser;
    private volatile MXCrypto crypto;
    private volatile boolean cryptoWhenStarting;
    private volatile boolean alive = true;
    private volatile boolean initialSyncDone;

    private final Object syncLock = new Object();
    private Thread syncThread;
    private boolean paused;
    private boolean catchupRequested;
    private volatile Call currentCall;

    private MXSession(HomeServerConnectionConfig config, MXDataHandler dataHandler, Context context) {
        this.config = config;
        this.dataHandler = dataHandler;
        this.context = context;
        this.http = new MXHttp(config, () -> dataHandler.onConfigurationError(MatrixError.UNKNOWN_TOKEN));
        this.contentManager = new ContentManager(config, null);
        this.mediaCache = new MXMediaCache(context, contentManager);
        Credentials c = config.getCredentials();
        this.myUser = dataHandler.getStore().getUser(c.userId) != null ? dataHandler.getStore().getUser(c.userId) : new User(c.userId);
        dataHandler.getStore().storeUser(myUser);
        dataHandler.setSession(this);
        http.call("GET", http.url(MXHttp.CLIENT, "profile", c.userId), null, null, JsonElement::getAsJsonObject, new SimpleApiCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject p) {
                if (p.has("displayname") && !p.get("displayname").isJsonNull()) myUser.displayname = p.get("displayname").getAsString();
            }
        });
    }

    public MXHttp getHttp() {
        return http;
    }

    public Context getContext() {
        return context;
    }

    public MXDataHandler getDataHandler() {
        return dataHandler;
    }

    public HomeServerConnectionConfig getHomeServerConfig() {
        return config;
    }

    public Credentials getCredentials() {
        return config.getCredentials();
    }

    public String getMyUserId() {
        return config.getCredentials().userId;
    }

    public User getMyUser() {
        return myUser;
    }

    public ContentManager getContentManager() {
        return contentManager;
    }

    public MXMediaCache getMediaCache() {
        return mediaCache;
    }

    public boolean isAlive() {
        return alive;
    }

    public String getVersion(boolean longFormat) {
        return longFormat ? "Matrix SDK " + VERSION + " (client-server API r0)" : VERSION;
    }

    // =============================================================================================
    // Crypto
    // =============================================================================================

    /** Null until crypto is enabled. */
    public MXCrypto getCrypto() {
        return crypto;
    }

    /** Crypto starts with the event stream. */
    public void enableCryptoWhenStarting() {
        cryptoWhenStarting = true;
        synchronized (syncLock) {
            if (syncThread != null && crypto == null) crypto = new MXCrypto(this);
        }
    }

    public void enableCrypto(boolean enable, final ApiCallback<Void> callback) {
        if (enable) {
            final boolean created;
            synchronized (syncLock) {
                created = crypto == null;
                if (created) crypto = new MXCrypto(this);
            }
            MXHttp.runOnMain(() -> {
                callback.onSuccess(null);
                if (created && initialSyncDone && crypto != null) crypto.onInitialSyncComplete();
            });
        } else {
            crypto = null;
            MXHttp.runOnMain(() -> callback.onSuccess(null));
        }
    }

    // =============================================================================================
    // Sync stream
    // =============================================================================================

    /** The token of the last sync applied to the store (null before the first). */
    public String getCurrentSyncToken() {
        return dataHandler.getStore().getEventStreamToken();
    }

    /** Starts the sync stream from token (null: an initial sync). Once per session. */
    public void startEventStream(String token) {
        synchronized (syncLock) {
            if (syncThread != null || !alive) return;
            if (token != null) dataHandler.getStore().setEventStreamToken(token);
            if (cryptoWhenStarting && crypto == null) crypto = new MXCrypto(this);
            syncThread = new Thread(this::syncLoop, "mx-sync " + getMyUserId());
            syncThread.setDaemon(true);
            syncThread.start();
        }
    }

    /** Stops long-polling (the request under way is dropped) until resume or a catch-up. */
    public void pauseEventStream() {
        synchronized (syncLock) {
            paused = true;
        }
        Call c = currentCall;
        if (c != null) c.cancel();
    }

    public void resumeEventStream() {
        synchronized (syncLock) {
            paused = false;
            syncLock.notifyAll();
        }
    }

    /** While paused: one sync (no waiting), then paused again. Live: nothing to do. */
    public void catchupEventStream() {
        synchronized (syncLock) {
            if (!paused) return;
            catchupRequested = true;
            syncLock.notifyAll();
        }
    }

    public void stopEventStream() {
        synchronized (syncLock) {
            alive = false;
            syncLock.notifyAll();
        }
        Call c = currentCall;
        if (c != null) c.cancel();
    }

    private void syncLoop() {
        String since = dataHandler.getStore().getEventStreamToken();
        boolean initial = since == null;
        int failures = 0;
        while (true) {
            boolean oneShot;
            synchronized (syncLock) {
                try {
                    while (alive && paused && !catchupRequested) syncLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
                if (!alive) return;
                oneShot = paused;
                catchupRequested = false;
            }
            Map<String, String> q = new HashMap<>();
            q.put("timeout", String.valueOf(initial || oneShot ? 0 : LONG_POLL_MS));
            if (since != null) q.put("since", since);
            try {
                Call call = http.newCall("GET", http.url(MXHttp.CLIENT, "sync"), q, null);
                currentCall = call;
                final JsonObject res = http.send(call).getAsJsonObject();
                currentCall = null;
                final String from = since;
                final boolean wasInitial = initial;
                since = res.get("next_batch").getAsString();
                initial = false;
                failures = 0;
                MXHttp.runOnMain(() -> processSync(res, from, wasInitial));
            } catch (MatrixError e) {
                currentCall = null;
                if (MatrixError.UNKNOWN_TOKEN.equals(e.errcode)) {
                    Log.w(LOG_TAG, "sync: the access token is not valid any more; the stream stops");
                    return;
                }
                failures = backoff(++failures);
            } catch (IOException e) {
                currentCall = null;
                boolean stopped;
                synchronized (syncLock) {
                    stopped = !alive || paused;
                }
                if (!stopped) failures = backoff(++failures);
            } catch (RuntimeException e) {
                currentCall = null;
                Log.w(LOG_TAG, "sync: unreadable reply " + e);
                failures = backoff(++failures);
            }
        }
    }

    private int backoff(int failures) {
        long wait = Math.min(10000, 500L << Math.min(failures, 5));
        synchronized (syncLock) {
            try {
                if (alive) syncLock.wait(wait);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        return failures;
    }

    /** Applies one sync reply to the store and tells the listeners (main thread). */
    private void processSync(JsonObject res, String fromToken, boolean initial) {
        if (!alive) return;
        MXFileStore store = dataHandler.getStore();
        String next = res.get("next_batch").getAsString();
        JsonObject rooms = res.has("rooms") ? res.getAsJsonObject("rooms") : new JsonObject();
        List<String> newRooms = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : entries(rooms, "join")) {
            try {
                if (store.getRoom(e.getKey()) == null) newRooms.add(e.getKey());
                dataHandler.getRoom(e.getKey(), true).handleJoinedSync(e.getValue().getAsJsonObject(), initial);
            } catch (RuntimeException ex) {
                Log.w(LOG_TAG, "sync: room " + e.getKey() + " not applied: " + ex);
            }
        }
        for (Map.Entry<String, JsonElement> e : entries(rooms, "invite")) {
            try {
                if (store.getRoom(e.getKey()) == null) newRooms.add(e.getKey());
                dataHandler.getRoom(e.getKey(), true).handleInvitedSync(e.getValue().getAsJsonObject());
            } catch (RuntimeException ex) {
                Log.w(LOG_TAG, "sync: invite " + e.getKey() + " not applied: " + ex);
            }
        }
        for (Map.Entry<String, JsonElement> e : entries(rooms, "leave")) {
            Room room = store.getRoom(e.getKey());
            newRooms.remove(e.getKey());
            if (room == null) continue;
            try {
                room.handleLeftSync(e.getValue().getAsJsonObject(), initial);
            } catch (RuntimeException ex) {
                Log.w(LOG_TAG, "sync: left room " + e.getKey() + " not applied: " + ex);
            }
            store.deleteRoom(e.getKey());
        }
        store.setEventStreamToken(next);
        MXCrypto c = crypto;
        if (initial) {
            initialSyncDone = true;
            dataHandler.onInitialSyncComplete(next);
            if (c != null) c.onInitialSyncComplete();
        } else {
            for (String id : newRooms) dataHandler.onNewRoom(id);
            if (c != null) c.onSyncReply(res);
        }
        dataHandler.onLiveEventsChunkProcessed(fromToken, next);
    }

    private static Iterable<Map.Entry<String, JsonElement>> entries(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k).entrySet() : Collections.<Map.Entry<String, JsonElement>>emptySet();
    }

    // =============================================================================================
    // Session requests
    // =============================================================================================

    /** Stops the stream and ends the access token and its device on the homeserver. */
    public void logout(Context context, final ApiCallback<Void> callback) {
        // The context argument goes unused and the store and media cache are left as they are,
        // unlike the SDK, whose logout also clears the session's stored data once the logout
        // request ends.
        stopEventStream();
        MXCrypto c = crypto;
        if (c != null) c.close();
        http.call("POST", http.url(MXHttp.CLIENT, "logout"), null, new JsonObject(), MXHttp.VOID, callback);
    }

    /** Creates a room; the callback gets its id once the room and its state are in the store. */
    public void createRoom(CreateRoomParams params, final ApiCallback<String> callback) {
        http.call("POST", http.url(MXHttp.CLIENT, "createRoom"), null, params.toJson(),
                body -> body.getAsJsonObject().get("room_id").getAsString(),
                MXHttp.<String>then(callback, roomId -> dataHandler.getRoom(roomId, true).refreshState(
                        MXHttp.<Void>then(callback, v -> callback.onSuccess(roomId)))));
    }

    public void getDevicesList(ApiCallback<DevicesListResponse> callback) {
        final String me = getMyUserId();
        http.call("GET", http.url(MXHttp.CLIENT, "devices"), null, null, body -> {
            DevicesListResponse r = new Gson().fromJson(body, DevicesListResponse.class);
            if (r.devices == null) r.devices = new ArrayList<>();
            for (DeviceInfo d : r.devices) if (d.user_id == null) d.user_id = me;
            return r;
        }, callback);
    }

    /**
     * Deletes one of this user's devices: the homeserver first answers 401 with a session, then the
     * request is made again with the password stage of the user-interactive auth.
     */
    public void deleteDevice(final String deviceId, final String password, final ApiCallback<Void> callback) {
        http.call("DELETE", http.url(MXHttp.CLIENT, "devices", deviceId), null, new JsonObject(), MXHttp.VOID, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                callback.onSuccess(null);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                String session = null;
                try {
                    JsonObject body = JsonParser.parseString(e.mErrorBodyAsString).getAsJsonObject();
                    if (body.has("session")) session = body.get("session").getAsString();
                } catch (RuntimeException ignored) {
                    // not a user-interactive auth reply
                }
                if (e.mStatus != 401 || session == null) {
                    callback.onMatrixError(e);
                    return;
                }
                JsonObject auth = new JsonObject();
                auth.addProperty("type", "m.login.password");
                auth.addProperty("session", session);
                auth.addProperty("user", getMyUserId());
                JsonObject id = new JsonObject();
                id.addProperty("type", "m.id.user");
                id.addProperty("user", getMyUserId());
                auth.add("identifier", id);
                auth.addProperty("password", password);
                JsonObject body = new JsonObject();
                body.add("auth", auth);
                http.call("DELETE", http.url(MXHttp.CLIENT, "devices", deviceId), null, body, MXHttp.VOID, callback);
            }

            @Override
            public void onNetworkError(Exception e) {
                callback.onNetworkError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                callback.onUnexpectedError(e);
            }
        });
    }

    /** Searches the text in the rooms' messages (all joined rooms when roomIds is null), newest first. */
    public void searchMessagesByText(String text, List<String> roomIds, String nextBatch, ApiCallback<SearchResponse> callback) {
        JsonObject roomEvents = new JsonObject();
        roomEvents.addProperty("search_term", text);
        roomEvents.addProperty("order_by", "recent");
        if (roomIds != null) {
            JsonObject filter = new JsonObject();
            JsonArray rooms = new JsonArray();
            for (String r : roomIds) rooms.add(r);
            filter.add("rooms", rooms);
            roomEvents.add("filter", filter);
        }
        JsonObject cats = new JsonObject();
        cats.add("room_events", roomEvents);
        JsonObject body = new JsonObject();
        body.add("search_categories", cats);
        Map<String, String> q = new HashMap<>();
        if (nextBatch != null) q.put("next_batch", nextBatch);
        http.call("POST", http.url(MXHttp.CLIENT, "search"), q, body, b -> SearchResponse.fromJson(b.getAsJsonObject()), callback);
    }

    // =============================================================================================
    // Tags
    // =============================================================================================

    public List<String> roomIdsWithTag(String tag) {
        List<String> out = new ArrayList<>();
        for (Room r : dataHandler.getStore().getRooms()) if (r.getAccountData().getKeys().contains(tag)) out.add(r.getRoomId());
        return out;
    }

    /**
     * The order that puts a room at index among the rooms tagged tag (orders between 0 and 1,
     * ascending). originIndex: the room's index now when it has the tag already, else any larger
     * number.
     */
    public Double tagOrderToBeAtIndex(int index, int originIndex, String tag) {
        List<Double> orders = new ArrayList<>();
        for (String id : roomIdsWithTag(tag)) {
            Double o = dataHandler.getRoom(id).getAccountData().getTagOrder(tag);
            orders.add(o != null ? o : 1.0);
        }
        Collections.sort(orders);
        if (originIndex >= 0 && originIndex < orders.size()) orders.remove(originIndex);
        int i = Math.max(0, Math.min(index, orders.size()));
        double prev = i > 0 ? orders.get(i - 1) : 0.0;
        double next = i < orders.size() ? orders.get(i) : 1.0;
        if (next < prev) next = prev;
        return (prev + next) / 2;
    }
}
