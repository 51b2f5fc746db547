// Stand-in for org.matrix.androidsdk.crypto.model.keys.KeysVersionResult (Matrix Android SDK, not
// served here): a key backup version as GET /room_keys/version gives it.
package org.matrix.androidsdk.crypto.model.keys;

import com.google.gson.JsonObject;

public class KeysVersionResult extends KeysVersion {
    public String algorithm;
    public JsonObject authData;
    public int count;

    public KeysVersionResult(JsonObject o) {
        super(o.get("version").getAsString());
        algorithm = o.has("algorithm") ? o.get("algorithm").getAsString() : null;
        authData = o.has("auth_data") && o.get("auth_data").isJsonObject() ? o.getAsJsonObject("auth_data") : new JsonObject();
        count = o.has("count") ? o.get("count").getAsInt() : 0;
    }
}
