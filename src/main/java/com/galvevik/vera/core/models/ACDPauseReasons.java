/*
 * Keeps the list of ACD pause reasons that a REST endpoint returns, caches it in one static
 * instance, and hands results to listeners through the default EventBus instead of return values.
 * fetch only calls the network when nothing is cached or a refresh is asked for, parses the JSON
 * body with Gson into the cache, and posts the cache or an empty object once the call ends.
 * getCurrent reads the same cache synchronously and never triggers a request.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

public class ACDPauseReasons {
    static private final String URL = ConstsRest.V2_BASE_SERVICE+"AcdPauseReasons";
    /**
     * Shared cache, written only inside the fetch callbacks; stays null until the first successful
     * or 404 response.
     */
    private static ACDPauseReasons instance = null;

    public int count;
    /**
     * Starts as an empty array so callers can loop over items without a null check.
     */
    public PauseReason[] items = new PauseReason[0];

    public class PauseReason {
        public String acdPauseReasonID = null;
        public String text = null;
        public int position = 0;
    }

    /**
     * A fresh empty object is returned, not stored, so a later fetch still sees no cache and goes
     * to the network.
     */
    public static ACDPauseReasons getCurrent( ) {
        if( instance != null ) {
            return instance;
        } else {
            return new ACDPauseReasons();
        }
    }
    @SuppressWarnings("unused")
    public static void fetch(Context ctx, boolean doRefresh ) {
        // No cache or an explicit refresh means a GET; otherwise the cached object is posted at
        // once without any request.
        if( (instance == null) || doRefresh ) {
            RestClient.getInstance().executeGet( ctx, URL, null, new RestCallback() {
                @Override
                public void onSuccess(Reader result) {
                    String body = null;
                    try {
                        body = Strings.getStringFromReader(result); // obligé pour avoir le body dans le message d'exception en cas de problème.
                        Gson gson = new Gson();
                        instance = gson.fromJson(body, ACDPauseReasons.class);
                        // Gson leaves items null when the JSON has no items field, so it is reset
                        // to an empty array with count 0 to keep the non-null rule.
                        if( (instance != null) && (instance.items == null) ) {
                            instance.items = new PauseReason[0];
                            instance.count = 0;
                        }
                    } catch( Exception e ) {
                        Logger.w("Unexpected error retrieving userprofile. body [" + body + "] error :", e );
                    }
                    // Something is posted on every path, so a subscriber waiting for the result is
                    // not left hanging.
                    if( instance == null) {
                        EventBus.getDefault().post(new ACDPauseReasons());
                    } else {
                        EventBus.getDefault().post(instance);
                    }
                }

                @Override
                public void onError(Exception e ) {
                    // A 404 is treated as an empty configuration and cached, so later fetch calls
                    // without doRefresh post it and make no request.
                    if( (e instanceof GenericException) && (((GenericException)e).getReasonCode() == 404) ) {
                        // C'est ok : pas de config. Equivalentà une config null
                        instance = new ACDPauseReasons( );
                    }
                    Logger.w("Error" + e.getMessage());
                    EventBus.getDefault().post( (instance != null)?instance:new ACDPauseReasons() );
                }

            });
        } else {
            EventBus.getDefault().post(instance);
        }
    }
}
