// Stand-in for org.matrix.androidsdk.crypto.model.rest.DeviceInfo (Matrix Android SDK, not served
// here): one of the user's devices as GET /devices lists it.
package org.matrix.androidsdk.crypto.model.rest;

public class DeviceInfo {
    public String device_id;
    public String display_name;
    public String user_id;
    public String last_seen_ip;
    public long last_seen_ts;
}
