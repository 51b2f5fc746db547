// Stand-in for org.matrix.androidsdk.crypto.RoomKeysRequestListener (Matrix Android SDK, not served
// here): told when another device asks this one for room keys. The stand-in's homeserver relays
// no to-device messages and nothing is encrypted, so no request ever comes.
package org.matrix.androidsdk.crypto;

public interface RoomKeysRequestListener {
    void onRoomKeyRequest(IncomingRoomKeyRequest request);

    void onRoomKeyRequestCancellation(IncomingRoomKeyRequestCancellation request);
}
