/*
 * Caches the user's restrictions from a config endpoint in a static instance and answers
 * voicemail-notification questions from that cache. fetch does nothing while a copy is cached,
 * unless refreshCache is set; otherwise it sends a GET whose success replaces the cache. The query
 * methods return false or an empty list while nothing is cached. Errors are only logged, and any
 * earlier copy is kept.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserRestrictions {

    // Field name is the JSON key read by Gson
    AbstractIUser AbstractIUser = null;

    private static UserRestrictions instance = null;
    private static final String url = ConstsRest.V2_BASE_CONFIG.concat("UserRestrictions");

    public static void fetch(final Context context, final boolean refreshCache) {
        // The check and the later assignment are separate steps, so two calls made before the
        // first response arrives both send requests, and the response that lands last is kept.
        if (instance != null && !refreshCache)
            return;

        RestClient.getInstance().executeGet(context, url, null,  new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Logger.d("Success");
                // Gson builds the object directly from the stream. If the response lacks the
                // AbstractIUser key, that field stays null, and the queries below then answer
                // false or an empty list.
                instance = new Gson().fromJson(response, UserRestrictions.class);
            }

            @Override
            public void onError(Exception error) {
                Logger.w("Unexpected error retrieving the user Restrictions");
            }

        });
    }

    public static UserRestrictions getCurrent() {
        return instance;
    }

    public static boolean isVoicemailNotificationsBySMSAllowed() {
        if (instance == null)
            return false;
        if (instance.AbstractIUser == null)
            return false;
        boolean[] vmIsNotificationArray = instance.AbstractIUser.isVoicemailNotificationBySMS;
        // An empty array answers false; otherwise one true entry is enough, so {false, true} gives
        // true.
        if (vmIsNotificationArray.length <= 0)
            return false;
        for (boolean state : vmIsNotificationArray) {
            if (state) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getVoicoicemailNotificationEmailAllowed() {
        if (instance == null)
            return new ArrayList<>();
        if (instance.AbstractIUser == null)
            return new ArrayList<>();
        else
            return Arrays.asList(instance.AbstractIUser.vmNotification);
    }

    static class AbstractIUser {
        /**
         * Used when the JSON omits a key: one false flag and no addresses.
         */
        public boolean[] isVoicemailNotificationBySMS = {false};
        public String[] vmNotification = new String[0];
    }

}
