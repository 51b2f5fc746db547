// Stand-in for org.matrix.androidsdk.crypto.data.MXDeviceInfo (Matrix Android SDK, not served
// here): a device of a user as this client knows it, and whether this user has verified it.
package org.matrix.androidsdk.crypto.data;

public class MXDeviceInfo {
    /** Seen, but not yet acknowledged by this user. */
    public static final int DEVICE_VERIFICATION_UNKNOWN = -1;
    public static final int DEVICE_VERIFICATION_UNVERIFIED = 0;
    public static final int DEVICE_VERIFICATION_VERIFIED = 1;
    public static final int DEVICE_VERIFICATION_BLOCKED = 2;

    public String deviceId;
    public String userId;
    public int mVerified = DEVICE_VERIFICATION_UNKNOWN;
    private final String displayName;

    public MXDeviceInfo(String userId, String deviceId, String displayName, int verified) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.displayName = displayName;
        this.mVerified = verified;
    }

    public boolean isVerified() {
        return mVerified == DEVICE_VERIFICATION_VERIFIED;
    }

    public boolean isUnknown() {
        return mVerified == DEVICE_VERIFICATION_UNKNOWN;
    }

    public boolean isBlocked() {
        return mVerified == DEVICE_VERIFICATION_BLOCKED;
    }

    public String displayName() {
        return displayName;
    }
}
