/*
 * Fetches the list of web applications and their URLs, keeps it in a static instance for
 * getInstance, and broadcasts it as a sticky EventBus event. On success the JSON array is parsed
 * into WebApp objects. A parse failure still publishes an instance, with an empty array. Errors
 * publish nothing, so getInstance stays null until the first success.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class WebApplication {

    public class WebApp {
        public String applicationName;
        public String url;
        public String urlLogin;
        public String urlLogout;
    }

    /**
     * The path already carries its query parameter, so executeGet is given null params.
     */
    private static final String requestPath = ConstsRest.V2_BASE_SERVICE.concat("WebappUri?appName=myistra");
    private static WebApplication instance = null;
    public WebApp[] webApps;

    public static void fetch(final Context context) {
        RestClient.getInstance().executeGet(context, requestPath, null,  new RestCallback() {
            @Override public void onSuccess(Reader response) {
                WebApp[] instances = new WebApp[0];
                try {
                    // If Gson throws, instances keeps the empty array. If the body is empty, Gson
                    // returns null, so webApps can also end up null.
                    instances = new Gson().fromJson(response, WebApp[].class);
                } catch (Exception e) {
                    Logger.w("Exception reading WebappUri response. invalid");
                }
                instance = new WebApplication();
                instance.webApps = instances;
                EventBus.getDefault().postSticky(instance);
            }

            @Override public void onError(Exception error) {
                // A GenericException with reason code 0 returns without logging, and other errors
                // log their stack trace. Neither case posts an event or changes the instance.
                if ((error instanceof GenericException && ((GenericException) error).getReasonCode() == 0))
                    return;
                Logger.e("Error " + Arrays.toString(error.getStackTrace()));
            }
        });
    }

    public static WebApplication getInstance() {
        return instance;
    }
}
