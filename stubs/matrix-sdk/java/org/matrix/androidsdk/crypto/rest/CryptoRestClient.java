// Stand-in for org.matrix.androidsdk.crypto.rest.CryptoRestClient (Matrix Android SDK, not served
// here): the device requests of the crypto module; here deleting a device with its auth given
// up front (DELETE /devices/{deviceId} with {"auth": {...}}).
package org.matrix.androidsdk.crypto.rest;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.crypto.model.rest.DeleteDeviceParams;

public class CryptoRestClient {
    private final MXHttp http;

    public CryptoRestClient(MXHttp http) {
        this.http = http;
    }

    public void deleteDevice(String deviceId, DeleteDeviceParams params, ApiCallback<Void> callback) {
        JsonObject body = new JsonObject();
        if (params != null && params.auth != null) {
            JsonObject auth = new JsonObject();
            if (params.auth.type != null) auth.addProperty("type", params.auth.type);
            if (params.auth.session != null) auth.addProperty("session", params.auth.session);
            if (params.auth.user != null) auth.addProperty("user", params.auth.user);
            if (params.auth.password != null) auth.addProperty("password", params.auth.password);
            body.add("auth", auth);
        }
        http.call("DELETE", http.url(MXHttp.CLIENT, "devices", deviceId), null, body, MXHttp.VOID, callback);
    }
}
