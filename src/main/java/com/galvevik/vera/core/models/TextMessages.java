/*
 * Loads one page of chat threads and broadcasts it as a sticky EventBus event. fetchHistory sends
 * a GET with offset and length query parameters through the shared RestClient. On success the JSON
 * becomes a TextMessages whose offset is overwritten with the requested one. On a parse failure or
 * a request error, a TextMessages with failedFetch set and no items is posted instead, so
 * subscribers tell pages apart by offset and failures by failedFetch and errorType.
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
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TextMessages {
    public int count;
    public int offset;
    public TextMessage[] items;
    /**
     * Set together with errorType only on the failure paths of fetchHistory.
     */
    public boolean failedFetch = false;
    public String errorType = null;
    public String smsCLI = null;
    public String threadID = null;
    public boolean chatable = false;
    /**
     * lenght becomes the length query parameter, so offset 20 and lenght 10 send offset=20 and
     * length=10.
     */
    public static void fetchHistory(Context context, final int lenght, final int offset) {
        Logger.in("Get for list threads");
        final String url = ConstsRest.V2_BASE_HISTORY.concat("ChatThread");

        Map<String, String> params = new HashMap<>();
        params.put("offset", Integer.toString(offset));
        params.put("length", Integer.toString(lenght));

        RestClient.getInstance().executeGet(context, url, params, new RestCallback(true) {
            @Override public void onSuccess(Reader response) {
                Logger.d("Success");
                String body = null;
                try {
                    body = Strings.getStringFromReader(response);
                    TextMessages ms = new Gson().fromJson(body, TextMessages.class);
                    // Stamps the requested offset on the result, whatever the body contained.
                    ms.offset = offset;
                    EventBus.getDefault().postSticky(ms);
                } catch (Exception e) {
                    Logger.e("Invalid json on Get ChatThread. body " + body + " error : "+e.getMessage());
                    TextMessages failed = new TextMessages();
                    failed.failedFetch = true;
                    EventBus.getDefault().postSticky(failed);
                }
            }

            @Override public void onError(Exception error) {
                Logger.d("Error");
                TextMessages ms = new TextMessages();
                ms.failedFetch = true;
                if (error instanceof GenericException) {
                    GenericException genericException = (GenericException) error;
                    // A 404 still sets failedFetch but leaves errorType null. Any other reason
                    // code maps to DEPRECATED when the server reason is ERR_20_MATRIX_ENABLED, and
                    // to GENERIC otherwise. Errors that are not GenericException also leave
                    // errorType null.
                    if (genericException.getReasonCode() != 404) {
                        ms.errorType ="ERR_20_MATRIX_ENABLED".equals(genericException.getIstraReasonCode()) ?  "DEPRECATED" : "GENERIC";
                    }
                }
                EventBus.getDefault().postSticky(ms);
            }
        });
    }


    public static class TextMessagesThread {
        public TextMessages messages;
        
        TextMessagesThread(TextMessages m) {
            messages = m;
        }
    }
}
