// Stand-in for org.matrix.androidsdk.crypto.IncomingRoomKeyRequest (Matrix Android SDK, not served
// here): a request for room keys from another device; mShare answers it.
package org.matrix.androidsdk.crypto;

public class IncomingRoomKeyRequest {
    public String mUserId;
    public String mDeviceId;
    public String mRequestId;
    public Runnable mShare;
}
