/*
 * Asks the REST service to resolve a dialed number and reports the outcome through the Callback
 * instead of returning a value. The callback, number and context are checked first, and a failed
 * check on the number or context reports unresolved. Then a GET is sent with the number as the
 * "numbers" query parameter, and only the first entry of the returned JSON array is used.
 */
package com.galvevik.vera.core.models.calls;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class E164 {

    /**
     * Gson fills these fields by name from one entry of the JSON array.
     */
    static class E164Item {
        public String number = null;
        public String dsNumberAnalyzed = null;
        public String e164 = null;
        public String isDSValidNumber = null;
        public boolean isDialplanMatching = false;
        public String internalNumber = null;
    }
    private static String URI_E164 = ConstsRest.V2_BASE_SERVICE + "E164";

    /**
     * fetch reports through one of these two methods. A null callback means no request is made at
     * all.
     */
    public abstract static class Callback {
        public abstract void resolved(String number);
        public abstract void unresolved();
    }

    public static void fetch(Context c, final String dialedNumber, final Callback callback){
        if(callback == null){
            Logger.w("wt? Callback null. Discard request");
            return;
        }
        if(TextUtils.isEmpty(dialedNumber)){
            Logger.w("wt? dialed number is null");
            callback.unresolved();
            return;
        }
        // Only the application context is passed to the REST client, not the caller's own context.
        final Context cApp = c == null ? null: c.getApplicationContext();

        if(cApp == null){
            Logger.w("Unexpected error. Context is null. this should never happen. Cannot popup any message.");
            callback.unresolved();
            return;
        }
        Map<String,String> q = new HashMap<>();
        q.put("numbers",dialedNumber);
        RestClient.getInstance().executeGet(cApp, URI_E164, q, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                Gson g = new Gson();
                E164Item[] items = g.fromJson(reader,E164Item[].class);
                if(items == null || items.length == 0){
                    Logger.d("item null. Number invalid ? ");
                    callback.unresolved();
                    return;
                }
                // Only the first item counts, since a single number is queried. A non-null e164
                // wins; otherwise an isDSValidNumber of "I" accepts internalNumber, which may
                // itself be null. Example: e164 null, isDSValidNumber "I", internalNumber "1234"
                // resolves to "1234".
                E164Item e = items[0];
                if(e.e164 != null){
                    Logger.d("Number to dial = " + e.e164);
                    callback.resolved(e.e164);
                }
                else {
                    //check if internal success
                    if ("I".equals(e.isDSValidNumber)){ //second check
                        Logger.d("Number to dial " + e.internalNumber);
                        callback.resolved(e.internalNumber);
                    }
                    else {
                        Logger.d("Number invalid ? " + e.number);
                        callback.unresolved();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("E164 Exception!" + e.getMessage());
                callback.unresolved();
            }
        });
    }
}
