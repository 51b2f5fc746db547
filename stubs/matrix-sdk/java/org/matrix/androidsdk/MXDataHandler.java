// Stand-in for org.matrix.androidsdk.MXDataHandler (Matrix Android SDK, not served here): the
// session's data side: its store (rooms, summaries, users), the listeners the sync stream's
// events go to (on the main thread), and the listener told of configuration errors such as a
// token the homeserver no longer knows.
package org.matrix.androidsdk;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.store.MXFileStore;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.User;
import org.matrix.androidsdk.rest.model.login.Credentials;
import org.matrix.androidsdk.ssl.UnrecognizedCertificateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MXDataHandler {

    public interface RequestNetworkErrorListener {
        /** matrixErrorCode: e.g. "M_UNKNOWN_TOKEN" when the access token is no longer valid. */
        void onConfigurationError(String matrixErrorCode);

        void onSSLCertificateError(UnrecognizedCertificateException e);
    }

    private final MXFileStore store;
    private final Credentials credentials;
    private final List<MXEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile RequestNetworkErrorListener errorListener;
    private volatile MXSession session;

    public MXDataHandler(MXFileStore store, Credentials credentials) {
        this.store = store;
        this.credentials = credentials;
    }

    public MXFileStore getStore() {
        return store;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /** Set by MXSession.Builder. */
    void setSession(MXSession session) {
        this.session = session;
    }

    public MXSession getSession() {
        return session;
    }

    public void setRequestNetworkErrorListener(RequestNetworkErrorListener listener) {
        errorListener = listener;
    }

    public void addListener(MXEventListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(MXEventListener listener) {
        listeners.remove(listener);
    }

    /** The room, or null when the store has none with that id. */
    public Room getRoom(String roomId) {
        return getRoom(roomId, false);
    }

    /** With create, a room the store lacks is made (empty) and stored. */
    public Room getRoom(String roomId, boolean create) {
        Room room = store.getRoom(roomId);
        if (room == null && create && roomId != null) {
            room = new Room(this, roomId);
            store.storeRoom(room);
        }
        return room;
    }

    /** Never null: a user not seen yet is made and their profile asked for. */
    public User getUser(String userId) {
        User u = store.getUser(userId);
        if (u != null) return u;
        final User created = new User(userId);
        store.storeUser(created);
        MXSession s = session;
        if (s != null && userId != null) {
            MXHttp http = s.getHttp();
            http.call("GET", http.url(MXHttp.CLIENT, "profile", userId), null, null, body -> body.getAsJsonObject(), new SimpleApiCallback<JsonObject>() {
                @Override
                public void onSuccess(JsonObject p) {
                    if (created.displayname == null && p.has("displayname") && !p.get("displayname").isJsonNull())
                        created.displayname = p.get("displayname").getAsString();
                    if (created.avatar_url == null && p.has("avatar_url") && !p.get("avatar_url").isJsonNull())
                        created.avatar_url = p.get("avatar_url").getAsString();
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    // an unknown profile: the user keeps no display name
                }
            });
        }
        return created;
    }

    /** From a member event: what the user is called now. */
    public void updateUser(String userId, String displayName, String avatarUrl) {
        if (userId == null) return;
        User u = store.getUser(userId);
        if (u == null) {
            u = new User(userId);
            store.storeUser(u);
        }
        if (displayName != null) u.displayname = displayName;
        if (avatarUrl != null) u.avatar_url = avatarUrl;
    }

    // ---- dispatch (main thread) ----

    public void onLiveEvent(Event event, RoomState state) {
        for (MXEventListener l : listeners) l.onLiveEvent(event, state);
    }

    void onInitialSyncComplete(String toToken) {
        for (MXEventListener l : listeners) l.onInitialSyncComplete(toToken);
    }

    void onNewRoom(String roomId) {
        for (MXEventListener l : listeners) l.onNewRoom(roomId);
    }

    void onLiveEventsChunkProcessed(String fromToken, String toToken) {
        for (MXEventListener l : listeners) l.onLiveEventsChunkProcessed(fromToken, toToken);
    }

    void onConfigurationError(String errcode) {
        RequestNetworkErrorListener l = errorListener;
        if (l != null) l.onConfigurationError(errcode);
    }
}
