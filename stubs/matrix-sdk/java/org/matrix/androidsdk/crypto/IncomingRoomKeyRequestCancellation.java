// Stand-in for org.matrix.androidsdk.crypto.IncomingRoomKeyRequestCancellation (Matrix Android SDK,
// not served here): a room key request withdrawn by the device that made it.
package org.matrix.androidsdk.crypto;

public class IncomingRoomKeyRequestCancellation extends IncomingRoomKeyRequest {
}
