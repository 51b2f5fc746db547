// Stand-in for the crypto store of the Matrix Android SDK (not served here), the type
// MXCrypto.getCryptoStore() returns: this device's room keys (one per encrypted room it sent in,
// or imported, or restored from the backup) and whether each is backed up, the devices it knows
// with their verification, the key backup it trusts and its key. Kept in a JSON file
// (files/mxcrypto/<user>_<device>.json).
package org.matrix.androidsdk.crypto.cryptostore;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MXFileCryptoStore {
    private static final String LOG_TAG = "MXFileCryptoStore";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** A room key (an inbound group session, in the protocol's export form). */
    public static class RoomKey {
        public String algorithm = "m.megolm.v1.aes-sha2";
        public String room_id;
        public String sender_key;
        public String session_id;
        public String session_key;
        public transient boolean backedUp;
    }

    public static class KnownDevice {
        public String display_name;
        public int verified;
    }

    private static class Data {
        List<RoomKey> keys = new ArrayList<>();
        List<String> backedUp = new ArrayList<>();
        Map<String, Map<String, KnownDevice>> devices = new LinkedHashMap<>();
        String trustedBackupVersion;
        String backupKey;
        String backupKeyVersion;
        boolean warnOnUnknownDevices = true;
    }

    private final File file;
    private Data data;

    public MXFileCryptoStore(Context context, String userId, String deviceId) {
        String name = (userId + "_" + deviceId).replaceAll("[^A-Za-z0-9._-]", "_");
        file = new File(new File(context.getFilesDir(), "mxcrypto"), name + ".json");
        try {
            data = file.isFile() ? GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Data.class) : null;
        } catch (Exception e) {
            Log.w(LOG_TAG, "unreadable crypto store, starting anew: " + e);
        }
        if (data == null) data = new Data();
        for (RoomKey k : data.keys) k.backedUp = data.backedUp.contains(k.session_id);
    }

    public synchronized void save() {
        data.backedUp.clear();
        for (RoomKey k : data.keys) if (k.backedUp) data.backedUp.add(k.session_id);
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "crypto store not saved: " + e);
        }
    }

    /** How many room keys this device has (only those in the key backup when onlyBackedUp). */
    public synchronized int inboundGroupSessionsCount(boolean onlyBackedUp) {
        int n = 0;
        for (RoomKey k : data.keys) if (!onlyBackedUp || k.backedUp) n++;
        return n;
    }

    public synchronized List<RoomKey> getRoomKeys() {
        return new ArrayList<>(data.keys);
    }

    public synchronized RoomKey getRoomKey(String roomId) {
        for (RoomKey k : data.keys) if (roomId.equals(k.room_id)) return k;
        return null;
    }

    /** False when a key with that session id is there already. */
    public synchronized boolean addRoomKey(RoomKey key) {
        for (RoomKey k : data.keys) {
            if (k.session_id.equals(key.session_id)) {
                k.backedUp |= key.backedUp;
                return false;
            }
        }
        data.keys.add(key);
        return true;
    }

    public synchronized void setAllBackedUp(boolean backedUp) {
        for (RoomKey k : data.keys) k.backedUp = backedUp;
    }

    public synchronized Map<String, KnownDevice> getDevices(String userId) {
        Map<String, KnownDevice> m = data.devices.get(userId);
        return m == null ? new LinkedHashMap<>() : new LinkedHashMap<>(m);
    }

    public synchronized void setDevices(String userId, Map<String, KnownDevice> devices) {
        data.devices.put(userId, new LinkedHashMap<>(devices));
    }

    public synchronized void putDevice(String userId, String deviceId, KnownDevice d) {
        data.devices.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(deviceId, d);
    }

    public synchronized String getTrustedBackupVersion() {
        return data.trustedBackupVersion;
    }

    public synchronized void setTrustedBackupVersion(String version) {
        data.trustedBackupVersion = version;
    }

    /** The backup key (base64) this device learnt for that version, or null. */
    public synchronized String getBackupKey(String version) {
        return version != null && version.equals(data.backupKeyVersion) ? data.backupKey : null;
    }

    public synchronized void setBackupKey(String version, String key) {
        data.backupKeyVersion = version;
        data.backupKey = key;
    }

    public synchronized boolean isWarnOnUnknownDevices() {
        return data.warnOnUnknownDevices;
    }

    public synchronized void setWarnOnUnknownDevices(boolean warn) {
        data.warnOnUnknownDevices = warn;
    }

    public synchronized void delete() {
        data = new Data();
        if (file.isFile() && !file.delete()) Log.w(LOG_TAG, "crypto store not deleted");
    }
}
