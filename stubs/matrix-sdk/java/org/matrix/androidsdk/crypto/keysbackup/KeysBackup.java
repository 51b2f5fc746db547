// Stand-in for org.matrix.androidsdk.crypto.keysbackup.KeysBackup (Matrix Android SDK, not served
// here): the backup of this device's room keys on the homeserver (/room_keys/version and
// /room_keys/keys). A version is made from a passphrase (its key by PBKDF2, see MXKeyCipher); it
// is trusted on a device that created it, or restored it with the passphrase and then trusted
// it (signing it). A trusted backup gets every new room key (WillBackUp, BackingUp,
// ReadyToBackUp). Results and state changes come on the main thread.
package org.matrix.androidsdk.crypto.keysbackup;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.core.callback.SuccessErrorCallback;
import org.matrix.androidsdk.core.listeners.ProgressListener;
import org.matrix.androidsdk.core.listeners.StepProgressListener;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.crypto.MXKeyCipher;
import org.matrix.androidsdk.crypto.cryptostore.MXFileCryptoStore;
import org.matrix.androidsdk.crypto.data.ImportRoomKeysResult;
import org.matrix.androidsdk.crypto.data.MXDeviceInfo;
import org.matrix.androidsdk.crypto.keysbackup.KeysBackupStateManager.KeysBackupState;
import org.matrix.androidsdk.crypto.keysbackup.KeysBackupStateManager.KeysBackupStateListener;
import org.matrix.androidsdk.crypto.model.keys.KeysVersion;
import org.matrix.androidsdk.crypto.model.keys.KeysVersionResult;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeysBackup {
    private static final String LOG_TAG = "KeysBackup";
    public static final String ALGORITHM = "m.megolm_backup.v1.curve25519-aes-sha2";

    private final MXCrypto crypto;
    private final MXFileCryptoStore store;
    private final KeysBackupStateManager stateManager = new KeysBackupStateManager();
    private volatile KeysVersionResult keysBackupVersion;
    private volatile boolean backingUp;

    public KeysBackup(MXCrypto crypto) {
        this.crypto = crypto;
        this.store = crypto.getCryptoStore();
    }

    private MXHttp http() {
        return crypto.getSession().getHttp();
    }

    private String me() {
        return crypto.getSession().getMyUserId();
    }

    private String myDevice() {
        return crypto.getSession().getCredentials().deviceId;
    }

    public void addListener(KeysBackupStateListener listener) {
        stateManager.addListener(listener);
    }

    public void removeListener(KeysBackupStateListener listener) {
        stateManager.removeListener(listener);
    }

    public KeysBackupState getState() {
        return stateManager.getState();
    }

    /** The homeserver's current backup version as last read, or null. */
    public KeysVersionResult getMKeysBackupVersion() {
        return keysBackupVersion;
    }

    // ---- state machine ----

    /** Reads the homeserver's current backup version and sets the state from it. */
    public void checkAndStartKeysBackup() {
        stateManager.setState(KeysBackupState.CheckingBackUpOnHomeserver);
        http().call("GET", http().url(MXHttp.CLIENT, "room_keys", "version"), null, null, b -> new KeysVersionResult(b.getAsJsonObject()),
                new ApiCallback<KeysVersionResult>() {
                    @Override
                    public void onSuccess(KeysVersionResult v) {
                        keysBackupVersion = v;
                        if (!ALGORITHM.equals(v.algorithm)) stateManager.setState(KeysBackupState.WrongBackUpVersion);
                        else if (isTrusted(v)) afterTrusted();
                        else stateManager.setState(KeysBackupState.NotTrusted);
                    }

                    @Override
                    public void onMatrixError(MatrixError e) {
                        if (MatrixError.NOT_FOUND.equals(e.errcode)) {
                            keysBackupVersion = null;
                            stateManager.setState(KeysBackupState.Disabled);
                        } else {
                            stateManager.setState(KeysBackupState.Unknown);
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        stateManager.setState(KeysBackupState.Unknown);
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        stateManager.setState(KeysBackupState.Unknown);
                    }
                });
    }

    private boolean isTrusted(KeysVersionResult v) {
        String key = store.getBackupKey(v.getVersion());
        if (key == null || !v.getVersion().equals(store.getTrustedBackupVersion())) return false;
        try {
            // In this stub, public_key is a check value of the stored key, and trust needs that
            // key to be saved locally. In the Matrix key backup scheme, public_key is the backup's
            // curve25519 public key.
            return MXKeyCipher.checkValue(Base64.getDecoder().decode(key)).equals(str(v.authData, "public_key"));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private void afterTrusted() {
        if (store.inboundGroupSessionsCount(false) > store.inboundGroupSessionsCount(true)) {
            stateManager.setState(KeysBackupState.WillBackUp);
            backupKeys();
        } else {
            stateManager.setState(KeysBackupState.ReadyToBackUp);
        }
    }

    /** New room keys: sent to a trusted backup. */
    public void maybeBackupKeys() {
        KeysVersionResult v = keysBackupVersion;
        if (v == null || backingUp || !isTrusted(v)) return;
        if (store.inboundGroupSessionsCount(false) == store.inboundGroupSessionsCount(true)) return;
        stateManager.setState(KeysBackupState.WillBackUp);
        backupKeys();
    }

    private void backupKeys() {
        final KeysVersionResult v = keysBackupVersion;
        final String keyB64 = v == null ? null : store.getBackupKey(v.getVersion());
        if (v == null || keyB64 == null || backingUp) return;
        backingUp = true;
        stateManager.setState(KeysBackupState.BackingUp);
        final List<MXFileCryptoStore.RoomKey> sending = new ArrayList<>();
        JsonObject rooms = new JsonObject();
        try {
            byte[] key = Base64.getDecoder().decode(keyB64);
            Gson gson = new Gson();
            // This stub puts every room key not yet backed up into a single PUT. The SDK sends
            // them in batches of at most 100 keys per request.
            for (MXFileCryptoStore.RoomKey k : store.getRoomKeys()) {
                if (k.backedUp) continue;
                JsonObject data = new JsonObject();
                // In this stub, first_message_index, forwarded_count and is_verified are fixed
                // values. The SDK reads them from each session: its first known index, the length
                // of its forwarding chain, and whether the sending device is verified.
                data.addProperty("first_message_index", 0);
                data.addProperty("forwarded_count", 0);
                data.addProperty("is_verified", false);
                // session_data is sealed here with the symmetric key derived from the passphrase.
                // The SDK encrypts each session to the backup's curve25519 public key, so a device
                // can add keys to a backup without holding its private key.
                data.add("session_data", MXKeyCipher.seal(key, gson.toJson(k)));
                JsonObject room = rooms.getAsJsonObject(k.room_id);
                if (room == null) {
                    room = new JsonObject();
                    room.add("sessions", new JsonObject());
                    rooms.add(k.room_id, room);
                }
                room.getAsJsonObject("sessions").add(k.session_id, data);
                sending.add(k);
            }
        } catch (GeneralSecurityException e) {
            backingUp = false;
            stateManager.setState(KeysBackupState.ReadyToBackUp);
            return;
        }
        JsonObject body = new JsonObject();
        body.add("rooms", rooms);
        Map<String, String> q = new HashMap<>();
        q.put("version", v.getVersion());
        http().call("PUT", http().url(MXHttp.CLIENT, "room_keys", "keys"), q, body, MXHttp.VOID, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                backingUp = false;
                for (MXFileCryptoStore.RoomKey k : sending) {
                    k.backedUp = true;
                    store.addRoomKey(k);
                }
                store.save();
                afterTrusted();
            }

            @Override
            public void onMatrixError(MatrixError e) {
                backingUp = false;
                if ("M_WRONG_ROOM_KEYS_VERSION".equals(e.errcode) || MatrixError.NOT_FOUND.equals(e.errcode)) checkAndStartKeysBackup();
                else stateManager.setState(KeysBackupState.ReadyToBackUp);
            }

            @Override
            public void onNetworkError(Exception e) {
                backingUp = false;
                stateManager.setState(KeysBackupState.ReadyToBackUp);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                backingUp = false;
                stateManager.setState(KeysBackupState.ReadyToBackUp);
            }
        });
    }

    // ---- trust ----

    /** Whether this device may use the backup, with the signatures of this user's devices on it. */
    public void getKeysBackupTrust(final KeysVersionResult version, final SuccessErrorCallback<KeysBackupVersionTrust> callback) {
        MXHttp.runInBackground(() -> {
            try {
                String check = str(version.authData, "public_key");
                List<KeysBackupVersionTrustSignature> signatures = new ArrayList<>();
                boolean usable = isTrusted(version);
                JsonObject sigs = version.authData.getAsJsonObject("signatures");
                JsonObject mine = sigs == null ? null : sigs.getAsJsonObject(me());
                if (mine != null && check != null) {
                    for (Map.Entry<String, JsonElement> s : mine.entrySet()) {
                        if (!s.getKey().startsWith("ed25519:")) continue;
                        String deviceId = s.getKey().substring("ed25519:".length());
                        boolean valid = MXKeyCipher.signature(me(), deviceId, check).equals(s.getValue().getAsString());
                        MXDeviceInfo device = crypto.getDeviceInfo(me(), deviceId);
                        signatures.add(new KeysBackupVersionTrustSignature(device, valid));
                        if (valid && device != null && device.isVerified()) usable = true;
                    }
                }
                KeysBackupVersionTrust trust = new KeysBackupVersionTrust(usable, signatures);
                MXHttp.runOnMain(() -> callback.onSuccess(trust));
            } catch (Exception e) {
                MXHttp.runOnMain(() -> callback.onUnexpectedError(e));
            }
        });
    }

    /** Signs the backup with this device and trusts it (it must have been restored here), or withdraws the trust. */
    public void trustKeysBackupVersion(final KeysVersionResult version, final boolean trust, final ApiCallback<Void> callback) {
        JsonObject auth = version.authData.deepCopy();
        String check = str(auth, "public_key");
        String key = store.getBackupKey(version.getVersion());
        try {
            if (trust && (key == null || check == null || !MXKeyCipher.checkValue(Base64.getDecoder().decode(key)).equals(check))) {
                MXHttp.runOnMain(() -> callback.onUnexpectedError(new IllegalStateException("Invalid recovery key or password: restore this backup first")));
                return;
            }
            JsonObject sigs = auth.has("signatures") ? auth.getAsJsonObject("signatures") : new JsonObject();
            JsonObject mine = sigs.has(me()) ? sigs.getAsJsonObject(me()) : new JsonObject();
            if (trust) mine.addProperty("ed25519:" + myDevice(), MXKeyCipher.signature(me(), myDevice(), check));
            else mine.remove("ed25519:" + myDevice());
            sigs.add(me(), mine);
            auth.add("signatures", sigs);
        } catch (GeneralSecurityException e) {
            MXHttp.runOnMain(() -> callback.onUnexpectedError(e));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("algorithm", version.algorithm);
        body.add("auth_data", auth);
        body.addProperty("version", version.getVersion());
        http().call("PUT", http().url(MXHttp.CLIENT, "room_keys", "version", version.getVersion()), null, body, MXHttp.VOID,
                MXHttp.<Void>then(callback, v -> {
                    version.authData = auth;
                    keysBackupVersion = version;
                    store.setTrustedBackupVersion(trust ? version.getVersion() : null);
                    store.save();
                    callback.onSuccess(null);
                    if (trust) afterTrusted();
                    else stateManager.setState(KeysBackupState.NotTrusted);
                }));
    }

    // ---- creation ----

    /** Derives a new backup key from the passphrase (progress: unused, may be null). */
    public void prepareKeysBackupVersion(final String password, final ProgressListener progress,
                                         final SuccessErrorCallback<MegolmBackupCreationInfo> callback) {
        MXHttp.runInBackground(() -> {
            try {
                // In this stub, a null or empty passphrase fails with IllegalArgumentException.
                // The SDK accepts a null passphrase and generates a random backup key instead.
                if (password == null || password.isEmpty()) throw new IllegalArgumentException("A passphrase is needed");
                byte[] salt = MXKeyCipher.random(32);
                String saltB64 = Base64.getEncoder().withoutPadding().encodeToString(salt);
                byte[] key = MXKeyCipher.pbkdf2(password, saltB64.getBytes(java.nio.charset.StandardCharsets.UTF_8), MXKeyCipher.BACKUP_ROUNDS, 256);
                JsonObject auth = new JsonObject();
                auth.addProperty("public_key", MXKeyCipher.checkValue(key));
                auth.addProperty("private_key_salt", saltB64);
                auth.addProperty("private_key_iterations", MXKeyCipher.BACKUP_ROUNDS);
                MegolmBackupCreationInfo info = new MegolmBackupCreationInfo(ALGORITHM, auth, Base64.getEncoder().encodeToString(key));
                MXHttp.runOnMain(() -> callback.onSuccess(info));
            } catch (Exception e) {
                MXHttp.runOnMain(() -> callback.onUnexpectedError(e));
            }
        });
    }

    /** Makes the new version on the homeserver (signed by this device, so trusted here) and backs every room key up to it. */
    public void createKeysBackupVersion(final MegolmBackupCreationInfo info, final ApiCallback<KeysVersion> callback) {
        stateManager.setState(KeysBackupState.Enabling);
        final JsonObject auth = info.authData.deepCopy();
        try {
            JsonObject mine = new JsonObject();
            mine.addProperty("ed25519:" + myDevice(), MXKeyCipher.signature(me(), myDevice(), str(auth, "public_key")));
            JsonObject sigs = new JsonObject();
            sigs.add(me(), mine);
            auth.add("signatures", sigs);
        } catch (GeneralSecurityException e) {
            stateManager.setState(KeysBackupState.Disabled);
            MXHttp.runOnMain(() -> callback.onUnexpectedError(e));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("algorithm", info.algorithm);
        body.add("auth_data", auth);
        http().call("POST", http().url(MXHttp.CLIENT, "room_keys", "version"), null, body, b -> b.getAsJsonObject().get("version").getAsString(),
                new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String version) {
                        JsonObject v = new JsonObject();
                        v.addProperty("version", version);
                        v.addProperty("algorithm", info.algorithm);
                        v.add("auth_data", auth);
                        keysBackupVersion = new KeysVersionResult(v);
                        store.setBackupKey(version, info.recoveryKey);
                        store.setTrustedBackupVersion(version);
                        store.setAllBackedUp(false);
                        store.save();
                        callback.onSuccess(new KeysVersion(version));
                        afterTrusted();
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        stateManager.setState(KeysBackupState.Disabled);
                        callback.onNetworkError(e);
                    }

                    @Override
                    public void onMatrixError(MatrixError e) {
                        stateManager.setState(KeysBackupState.Disabled);
                        callback.onMatrixError(e);
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        stateManager.setState(KeysBackupState.Disabled);
                        callback.onUnexpectedError(e);
                    }
                });
    }

    // ---- restore ----

    /**
     * Restores the backed-up room keys with the backup's passphrase. A wrong passphrase fails with
     * onUnexpectedError("Invalid recovery key or password"). roomId: only that room's keys (null:
     * all); userId: whose backup (this user's). The key is then known here, so the version can be
     * trusted with trustKeysBackupVersion.
     */
    public void restoreKeyBackupWithPassword(final KeysVersionResult version, final String password, final String roomId,
                                             final String userId, final StepProgressListener stepListener,
                                             final ApiCallback<ImportRoomKeysResult> callback) {
        MXHttp.runInBackground(() -> {
            try {
                step(stepListener, "ComputingKey", 0);
                String salt = str(version.authData, "private_key_salt");
                String check = str(version.authData, "public_key");
                int rounds = version.authData.has("private_key_iterations") ? version.authData.get("private_key_iterations").getAsInt() : 0;
                if (password == null || salt == null || check == null || rounds <= 0)
                    throw new GeneralSecurityException("Invalid recovery key or password: the backup has no passphrase");
                byte[] key = MXKeyCipher.pbkdf2(password, salt.getBytes(java.nio.charset.StandardCharsets.UTF_8), rounds, 256);
                step(stepListener, "ComputingKey", 100);
                if (!MXKeyCipher.checkValue(key).equals(check)) throw new GeneralSecurityException("Invalid recovery key or password");

                step(stepListener, "DownloadingKey", 0);
                Map<String, String> q = new HashMap<>();
                q.put("version", version.getVersion());
                JsonObject reply = http().execute("GET", http().url(MXHttp.CLIENT, "room_keys", "keys"), q, null).getAsJsonObject();
                step(stepListener, "DownloadingKey", 100);

                step(stepListener, "ImportingKey", 0);
                Gson gson = new Gson();
                int total = 0, imported = 0;
                JsonObject rooms = reply.getAsJsonObject("rooms");
                if (rooms != null) for (Map.Entry<String, JsonElement> r : rooms.entrySet()) {
                    if (roomId != null && !roomId.equals(r.getKey())) continue;
                    JsonObject sessions = r.getValue().getAsJsonObject().getAsJsonObject("sessions");
                    if (sessions == null) continue;
                    for (Map.Entry<String, JsonElement> s : sessions.entrySet()) {
                        total++;
                        MXFileCryptoStore.RoomKey k = gson.fromJson(MXKeyCipher.open(key, s.getValue().getAsJsonObject().getAsJsonObject("session_data")),
                                MXFileCryptoStore.RoomKey.class);
                        k.backedUp = true;
                        if (store.addRoomKey(k)) imported++;
                    }
                }
                store.setBackupKey(version.getVersion(), Base64.getEncoder().encodeToString(key));
                store.save();
                step(stepListener, "ImportingKey", 100);
                keysBackupVersion = version;
                ImportRoomKeysResult result = new ImportRoomKeysResult(total, imported);
                MXHttp.runOnMain(() -> callback.onSuccess(result));
            } catch (MatrixError e) {
                MXHttp.runOnMain(() -> callback.onMatrixError(e));
            } catch (java.io.IOException e) {
                MXHttp.runOnMain(() -> callback.onNetworkError(e));
            } catch (Exception e) {
                Log.w(LOG_TAG, "restore failed: " + e.getMessage());
                MXHttp.runOnMain(() -> callback.onUnexpectedError(e));
            }
        });
    }

    private static void step(StepProgressListener l, String name, int percent) {
        if (l == null) return;
        StepProgressListener.Step s = new StepProgressListener.Step(name, percent);
        MXHttp.runOnMain(() -> l.onStepProgress(s));
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }
}
