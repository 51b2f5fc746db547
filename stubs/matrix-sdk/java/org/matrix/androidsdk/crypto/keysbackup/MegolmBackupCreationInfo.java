// Stand-in for org.matrix.androidsdk.crypto.keysbackup.MegolmBackupCreationInfo (Matrix Android SDK,
// not served here): what prepareKeysBackupVersion makes from a passphrase for a new backup
// version: the algorithm, the auth data (salt, rounds, check value) and the key itself.
package org.matrix.androidsdk.crypto.keysbackup;

import com.google.gson.JsonObject;

public class MegolmBackupCreationInfo {
    public final String algorithm;
    public final JsonObject authData;
    /** The backup key, base64. */
    public final String recoveryKey;

    public MegolmBackupCreationInfo(String algorithm, JsonObject authData, String recoveryKey) {
        this.algorithm = algorithm;
        this.authData = authData;
        this.recoveryKey = recoveryKey;
    }
}
