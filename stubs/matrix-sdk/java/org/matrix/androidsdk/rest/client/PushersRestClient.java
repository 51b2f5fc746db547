// Stand-in for org.matrix.androidsdk.rest.client.PushersRestClient (Matrix Android SDK, not served
// here): registers an HTTP pusher (POST /pushers/set), so the homeserver notifies the push
// gateway at url of new events for this user.
package org.matrix.androidsdk.rest.client;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.core.MXHttp;
import org.matrix.androidsdk.core.callback.ApiCallback;

public class PushersRestClient {
    private final MXHttp http;

    public PushersRestClient(HomeServerConnectionConfig config) {
        this.http = new MXHttp(config, null);
    }

    /**
     * @param append         keep other pushers with the same push key (for other users)
     * @param withEventIdOnly the gateway gets only event and room ids ("event_id_only")
     */
    public void addHttpPusher(String pushKey, String appId, String profileTag, String lang, String appDisplayName,
                              String deviceDisplayName, String url, boolean append, boolean withEventIdOnly, ApiCallback<Void> callback) {
        JsonObject o = new JsonObject();
        o.addProperty("pushkey", pushKey);
        o.addProperty("kind", "http");
        o.addProperty("app_id", appId);
        o.addProperty("profile_tag", profileTag);
        o.addProperty("lang", lang);
        o.addProperty("app_display_name", appDisplayName);
        o.addProperty("device_display_name", deviceDisplayName);
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        if (withEventIdOnly) data.addProperty("format", "event_id_only");
        o.add("data", data);
        o.addProperty("append", append);
        http.call("POST", http.url(MXHttp.CLIENT, "pushers", "set"), null, o, MXHttp.VOID, callback);
    }
}
