// Stand-in for org.matrix.androidsdk.rest.model.login.Credentials (Matrix Android SDK, not served
// here): what a password login returns (user id, access token, device id, homeserver name), and
// its JSON form for keeping it between runs.
package org.matrix.androidsdk.rest.model.login;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials {
    public String userId;
    public String homeServer;
    public String accessToken;
    public String deviceId;

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("user_id", userId);
        o.put("home_server", homeServer);
        o.put("access_token", accessToken);
        o.put("device_id", deviceId);
        return o;
    }

    public static Credentials fromJson(JSONObject o) throws JSONException {
        Credentials c = new Credentials();
        c.userId = o.getString("user_id");
        c.accessToken = o.getString("access_token");
        c.homeServer = o.optString("home_server", null);
        c.deviceId = o.optString("device_id", null);
        return c;
    }

    @Override
    public String toString() {
        return "Credentials{" + userId + ", device " + deviceId + "}";
    }
}
