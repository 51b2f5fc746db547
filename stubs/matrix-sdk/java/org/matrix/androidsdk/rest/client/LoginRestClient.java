// Stand-in for org.matrix.androidsdk.rest.client.LoginRestClient (Matrix Android SDK, not served
// here): password login (POST /login, which makes a new device) and logout (POST /logout, which
// ends the access token and its device).
package org.matrix.androidsdk.rest.client;

import android.os.Build;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.login.Credentials;
import org.matrix.androidsdk.rest.model.login.PasswordLoginParams;

public class LoginRestClient {
    private final HomeServerConnectionConfig config;
    private final MXHttp http;

    public LoginRestClient(HomeServerConnectionConfig config) {
        this.config = config;
        this.http = new MXHttp(config, null);
    }

    public void login(PasswordLoginParams params, ApiCallback<Credentials> callback) {
        http.call("POST", http.url(MXHttp.CLIENT, "login"), null, params.toJson(Build.MODEL), body -> {
            JsonObject o = body.getAsJsonObject();
            Credentials c = new Credentials();
            c.userId = o.get("user_id").getAsString();
            c.accessToken = o.get("access_token").getAsString();
            c.deviceId = o.has("device_id") ? o.get("device_id").getAsString() : null;
            c.homeServer = o.has("home_server") ? o.get("home_server").getAsString() : config.getHomeserverUri().getHost();
            return c;
        }, callback);
    }

    public void logout(ApiCallback<Void> callback) {
        http.call("POST", http.url(MXHttp.CLIENT, "logout"), null, new JsonObject(), MXHttp.VOID, callback);
    }
}
