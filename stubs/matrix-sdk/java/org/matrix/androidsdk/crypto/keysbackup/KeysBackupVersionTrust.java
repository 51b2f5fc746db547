// Stand-in for org.matrix.androidsdk.crypto.keysbackup.KeysBackupVersionTrust (Matrix Android SDK,
// not served here): whether a key backup can be used by this device, and the devices that signed it.
package org.matrix.androidsdk.crypto.keysbackup;

import java.util.ArrayList;
import java.util.List;

public class KeysBackupVersionTrust {
    private final boolean usable;
    private final List<KeysBackupVersionTrustSignature> signatures;

    public KeysBackupVersionTrust(boolean usable, List<KeysBackupVersionTrustSignature> signatures) {
        this.usable = usable;
        this.signatures = signatures != null ? signatures : new ArrayList<>();
    }

    public boolean getUsable() {
        return usable;
    }

    public List<KeysBackupVersionTrustSignature> getSignatures() {
        return signatures;
    }
}
