// Stand-in for org.matrix.androidsdk.data.store.MXFileStore (Matrix Android SDK, not served here):
// the session's store of rooms (state, timeline, summaries), known users and the sync token.
// The stand-in keeps it in memory for the life of the session, so a new session (a new process)
// starts with an initial sync; only the credentials and the crypto data live in files.
package org.matrix.androidsdk.data.store;

import android.content.Context;

import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.rest.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MXFileStore {
    private final HomeServerConnectionConfig config;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private volatile MXDataHandler dataHandler;
    private volatile String eventStreamToken;
    private volatile boolean opened;

    /** enableFileEncryption: unused (nothing of the store is written to files). */
    public MXFileStore(HomeServerConnectionConfig config, boolean enableFileEncryption, Context context) {
        this.config = config;
    }

    public void setDataHandler(MXDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public void open() {
        opened = true;
    }

    public boolean isReady() {
        return opened;
    }

    public Collection<Room> getRooms() {
        return new ArrayList<>(rooms.values());
    }

    public Collection<RoomSummary> getSummaries() {
        List<RoomSummary> out = new ArrayList<>();
        for (Room r : rooms.values()) out.add(r.getRoomSummary());
        return out;
    }

    public RoomSummary getSummary(String roomId) {
        Room r = roomId == null ? null : rooms.get(roomId);
        return r == null ? null : r.getRoomSummary();
    }

    public Room getRoom(String roomId) {
        return roomId == null ? null : rooms.get(roomId);
    }

    public void storeRoom(Room room) {
        rooms.put(room.getRoomId(), room);
    }

    public void deleteRoom(String roomId) {
        rooms.remove(roomId);
    }

    public User getUser(String userId) {
        return users.get(userId);
    }

    public void storeUser(User user) {
        users.put(user.user_id, user);
    }

    public String getEventStreamToken() {
        return eventStreamToken;
    }

    public void setEventStreamToken(String token) {
        eventStreamToken = token;
    }
}
