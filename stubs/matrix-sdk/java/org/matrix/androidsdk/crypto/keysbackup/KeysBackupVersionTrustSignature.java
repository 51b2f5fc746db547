// Stand-in for org.matrix.androidsdk.crypto.keysbackup.KeysBackupVersionTrustSignature (Matrix
// Android SDK, not served here): one device's signature on a key backup and whether it holds.
package org.matrix.androidsdk.crypto.keysbackup;

import org.matrix.androidsdk.crypto.data.MXDeviceInfo;

public class KeysBackupVersionTrustSignature {
    private final MXDeviceInfo device;
    private final boolean valid;

    public KeysBackupVersionTrustSignature(MXDeviceInfo device, boolean valid) {
        this.device = device;
        this.valid = valid;
    }

    /** Null when this client does not know the signing device. */
    public MXDeviceInfo getDevice() {
        return device;
    }

    public boolean getValid() {
        return valid;
    }
}
