// Stand-in for org.matrix.androidsdk.crypto.MXCrypto (Matrix Android SDK, not served here): the
// session's crypto module without end-to-end encryption (messages go in the clear). What it keeps
// is real all the same: the devices of the users this user shares encrypted rooms with (read
// from the homeserver, POST /keys/query) and their verification, a room key per encrypted room
// this device sends in, the export and import of those keys in the Matrix key export format, and
// the key backup (KeysBackup). Its state lives in a local file (MXFileCryptoStore); callbacks
// come on the main thread.
package org.matrix.androidsdk.crypto;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.listeners.ProgressListener;
import org.matrix.androidsdk.crypto.cryptostore.MXFileCryptoStore;
import org.matrix.androidsdk.crypto.data.ImportRoomKeysResult;
import org.matrix.androidsdk.crypto.data.MXDeviceInfo;
import org.matrix.androidsdk.crypto.keysbackup.KeysBackup;
import org.matrix.androidsdk.crypto.rest.CryptoRestClient;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.RoomMember;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MXCrypto {
    private static final String LOG_TAG = "MXCrypto";

    private final MXSession session;
    private final MXFileCryptoStore store;
    private final KeysBackup keysBackup;
    private final CryptoRestClient restClient;
    private final List<RoomKeysRequestListener> roomKeysRequestListeners = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    public MXCrypto(MXSession session) {
        this.session = session;
        this.store = new MXFileCryptoStore(session.getContext(), session.getMyUserId(), session.getCredentials().deviceId);
        MXFileCryptoStore.KnownDevice me = new MXFileCryptoStore.KnownDevice();
        me.verified = MXDeviceInfo.DEVICE_VERIFICATION_VERIFIED;
        store.putDevice(session.getMyUserId(), session.getCredentials().deviceId, me);
        store.save();
        this.restClient = new CryptoRestClient(session.getHttp());
        this.keysBackup = new KeysBackup(this);
    }

    public MXSession getSession() {
        return session;
    }

    public MXFileCryptoStore getCryptoStore() {
        return store;
    }

    public KeysBackup getKeysBackup() {
        return keysBackup;
    }

    public CryptoRestClient getCryptoRestClient() {
        return restClient;
    }

    public void addRoomKeysRequestListener(RoomKeysRequestListener listener) {
        if (listener != null && !roomKeysRequestListeners.contains(listener)) roomKeysRequestListeners.add(listener);
    }

    /** With warnings on, sending in an encrypted room fails while a member has a device not yet acknowledged. */
    public void setWarnOnUnknownDevices(boolean warn) {
        store.setWarnOnUnknownDevices(warn);
        store.save();
    }

    /** There is nothing to ask for: the stand-in never receives encrypted events it cannot read. */
    public void reRequestRoomKeyForEvent(Event event) {
        Log.i(LOG_TAG, "no room key to request for " + (event == null ? null : event.eventId) + ": nothing is encrypted here");
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- devices ----

    public List<MXDeviceInfo> getUserDevices(String userId) {
        List<MXDeviceInfo> out = new ArrayList<>();
        for (Map.Entry<String, MXFileCryptoStore.KnownDevice> e : store.getDevices(userId).entrySet())
            out.add(new MXDeviceInfo(userId, e.getKey(), e.getValue().display_name, e.getValue().verified));
        return out;
    }

    public MXDeviceInfo getDeviceInfo(String userId, String deviceId) {
        MXFileCryptoStore.KnownDevice d = store.getDevices(userId).get(deviceId);
        return d == null ? null : new MXDeviceInfo(userId, deviceId, d.display_name, d.verified);
    }

    public void setDeviceVerification(int verificationState, String deviceId, String userId, ApiCallback<Void> callback) {
        MXFileCryptoStore.KnownDevice d = store.getDevices(userId).get(deviceId);
        if (d == null) d = new MXFileCryptoStore.KnownDevice();
        d.verified = verificationState;
        store.putDevice(userId, deviceId, d);
        store.save();
        MXHttp.runOnMain(() -> callback.onSuccess(null));
    }

    /** Whether any device of these users (other than this one) is still unknown, with warnings on. */
    public boolean hasUnknownDevices(Collection<String> userIds) {
        if (!store.isWarnOnUnknownDevices()) return false;
        String myDevice = session.getCredentials().deviceId;
        for (String u : userIds)
            for (MXDeviceInfo d : getUserDevices(u))
                if (d.isUnknown() && !(u.equals(session.getMyUserId()) && d.deviceId.equals(myDevice))) return true;
        return false;
    }

    /** Reads the users' devices from the homeserver; new ones start unknown, gone ones are dropped. */
    public void downloadKeys(final Collection<String> userIds, final Runnable then) {
        if (userIds.isEmpty()) {
            if (then != null) MXHttp.runOnMain(then);
            return;
        }
        JsonObject want = new JsonObject();
        for (String u : userIds) want.add(u, new JsonArray());
        JsonObject body = new JsonObject();
        body.add("device_keys", want);
        MXHttp http = session.getHttp();
        http.call("POST", http.url(MXHttp.CLIENT, "keys", "query"), null, body, JsonElement::getAsJsonObject, new SimpleApiCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject reply) {
                JsonObject keys = reply.getAsJsonObject("device_keys");
                if (keys != null) for (Map.Entry<String, JsonElement> u : keys.entrySet()) {
                    Map<String, MXFileCryptoStore.KnownDevice> known = store.getDevices(u.getKey());
                    Map<String, MXFileCryptoStore.KnownDevice> now = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> d : u.getValue().getAsJsonObject().entrySet()) {
                        MXFileCryptoStore.KnownDevice kd = known.get(d.getKey());
                        if (kd == null) {
                            kd = new MXFileCryptoStore.KnownDevice();
                            kd.verified = MXDeviceInfo.DEVICE_VERIFICATION_UNKNOWN;
                        }
                        JsonObject unsigned = d.getValue().getAsJsonObject().getAsJsonObject("unsigned");
                        if (unsigned != null && unsigned.has("device_display_name"))
                            kd.display_name = unsigned.get("device_display_name").getAsString();
                        now.put(d.getKey(), kd);
                    }
                    if (u.getKey().equals(session.getMyUserId())) {
                        MXFileCryptoStore.KnownDevice mine = now.get(session.getCredentials().deviceId);
                        if (mine != null) mine.verified = MXDeviceInfo.DEVICE_VERIFICATION_VERIFIED;
                    }
                    store.setDevices(u.getKey(), now);
                }
                store.save();
                if (then != null) then.run();
            }

            @Override
            public void onNetworkError(Exception e) {
                super.onNetworkError(e);
                if (then != null) then.run();
            }
        });
    }

    /** This user and the members of the encrypted rooms. */
    private Set<String> usersToTrack() {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(session.getMyUserId());
        for (Room r : session.getDataHandler().getStore().getRooms()) {
            if (!r.getState().isEncrypted()) continue;
            for (RoomMember m : r.getState().getLoadedMembers())
                if (RoomMember.MEMBERSHIP_JOIN.equals(m.membership) || RoomMember.MEMBERSHIP_INVITE.equals(m.membership)) ids.add(m.getUserId());
        }
        return ids;
    }

    /** After the initial sync: the devices, then the key backup's state. */
    public void onInitialSyncComplete() {
        keysBackup.checkAndStartKeysBackup();
        downloadKeys(usersToTrack(), null);
    }

    /** After each later sync reply: members who joined encrypted rooms get their devices read. */
    public void onSyncReply(JsonObject reply) {
        JsonObject rooms = reply.getAsJsonObject("rooms");
        JsonObject join = rooms == null ? null : rooms.getAsJsonObject("join");
        if (join == null) return;
        Set<String> ids = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> r : join.entrySet()) {
            Room room = session.getDataHandler().getRoom(r.getKey());
            if (room == null || !room.getState().isEncrypted()) continue;
            JsonObject timeline = r.getValue().getAsJsonObject().getAsJsonObject("timeline");
            if (timeline == null) continue;
            for (JsonElement e : timeline.getAsJsonArray("events")) {
                JsonObject ev = e.getAsJsonObject();
                if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(ev.get("type").getAsString()) && ev.has("state_key"))
                    ids.add(ev.get("state_key").getAsString());
            }
        }
        if (!ids.isEmpty()) downloadKeys(ids, null);
    }

    // ---- room keys ----

    /** The room key this device uses in an encrypted room, made on first use (then backed up). */
    public void ensureRoomKey(String roomId) {
        if (store.getRoomKey(roomId) != null) return;
        MXFileCryptoStore.RoomKey k = new MXFileCryptoStore.RoomKey();
        k.room_id = roomId;
        k.session_id = Base64.getEncoder().withoutPadding().encodeToString(MXKeyCipher.random(32));
        k.session_key = Base64.getEncoder().withoutPadding().encodeToString(MXKeyCipher.random(128));
        k.sender_key = session.getCredentials().deviceId;
        store.addRoomKey(k);
        store.save();
        keysBackup.maybeBackupKeys();
    }

    /** The room keys as a key export file protected by password. */
    public void exportRoomKeys(final String password, final ApiCallback<byte[]> callback) {
        MXHttp.runInBackground(() -> {
            try {
                byte[] out = MXKeyCipher.encryptExport(new Gson().toJson(store.getRoomKeys()), password);
                MXHttp.runOnMain(() -> callback.onSuccess(out));
            } catch (Exception e) {
                MXHttp.runOnMain(() -> callback.onUnexpectedError(e));
            }
        });
    }

    /** Reads a key export file; a wrong password fails with "Invalid password". */
    public void importRoomKeys(final byte[] data, final String password, final ProgressListener progress,
                               final ApiCallback<ImportRoomKeysResult> callback) {
        MXHttp.runInBackground(() -> {
            try {
                List<MXFileCryptoStore.RoomKey> keys = new Gson().fromJson(MXKeyCipher.decryptExport(data, password),
                        new TypeToken<List<MXFileCryptoStore.RoomKey>>() {
                        }.getType());
                int imported = 0, i = 0;
                for (MXFileCryptoStore.RoomKey k : keys) {
                    if (k.session_id != null && k.room_id != null && store.addRoomKey(k)) imported++;
                    final int done = ++i;
                    if (progress != null) MXHttp.runOnMain(() -> progress.onProgress(done, keys.size()));
                }
                store.save();
                final ImportRoomKeysResult r = new ImportRoomKeysResult(keys.size(), imported);
                MXHttp.runOnMain(() -> {
                    callback.onSuccess(r);
                    keysBackup.maybeBackupKeys();
                });
            } catch (Exception e) {
                MXHttp.runOnMain(() -> callback.onUnexpectedError(e));
            }
        });
    }
}
