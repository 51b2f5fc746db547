// Stand-in for org.matrix.androidsdk.crypto.model.keys.KeysVersion (Matrix Android SDK, not served
// here): the version number of a key backup on the homeserver.
package org.matrix.androidsdk.crypto.model.keys;

public class KeysVersion {
    public String version;

    public KeysVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
