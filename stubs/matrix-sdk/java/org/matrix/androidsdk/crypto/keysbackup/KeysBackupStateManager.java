// Stand-in for org.matrix.androidsdk.crypto.keysbackup.KeysBackupStateManager (Matrix Android SDK,
// not served here): the key backup's state and its listeners (told on the main thread, in order).
package org.matrix.androidsdk.crypto.keysbackup;

import org.matrix.androidsdk.core.MXHttp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeysBackupStateManager {

    public enum KeysBackupState {
        /** Not checked yet (or the check failed). */
        Unknown,
        CheckingBackUpOnHomeserver,
        /** The homeserver's backup uses another algorithm. */
        WrongBackUpVersion,
        /** No backup on the homeserver. */
        Disabled,
        /** A backup exists that this device has not restored and trusted. */
        NotTrusted,
        /** A backup version is being created. */
        Enabling,
        /** Trusted, and every room key is in it. */
        ReadyToBackUp,
        /** Trusted, with room keys still to send. */
        WillBackUp,
        BackingUp
    }

    public interface KeysBackupStateListener {
        void onStateChange(KeysBackupState newState);
    }

    private volatile KeysBackupState state = KeysBackupState.Unknown;
    private final List<KeysBackupStateListener> listeners = new CopyOnWriteArrayList<>();

    public KeysBackupState getState() {
        return state;
    }

    public void setState(final KeysBackupState newState) {
        state = newState;
        MXHttp.runOnMain(() -> {
            for (KeysBackupStateListener l : listeners) l.onStateChange(newState);
        });
    }

    public void addListener(KeysBackupStateListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(KeysBackupStateListener listener) {
        listeners.remove(listener);
    }
}
