/*
 * One page of call history (count, offset, items), plus static calls to fetch a page, clear
 * everything, or delete chosen entries. fetch always posts a sticky CallLogs, marked failedFetch
 * when the request or parse fails. clear and delete show a warning popup on failure and post a
 * DeleteStatus only when someone subscribes to it. Fetched items are enriched with local contact
 * names and photos before they are posted.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.SearchLocalContact;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CallLogs {

    /**
     * Reading and clearing use the history base URL, while deleting chosen entries posts to a
     * separate service URL.
     */
    private static final String URL = ConstsRest.V2_BASE_HISTORY.concat("CallHistory");
    private static final String URL_DELETE = ConstsRest.V2_BASE_SERVICE.concat("CallHistoryDelete");

    public int count;
    /**
     * Overwritten with the offset that was requested, so subscribers know which page they
     * received.
     */
    public int offset;
    public CallLog[] items;

    public boolean failedFetch = false;
    /**
     * Each entry ends with a comma, and delete removes the last one after the loop.
     */
    private static final String DELETE_TEMPLATE = "{\"callHistoryId\": \"%1$s\"},";

    public static void fetch(Context context, int length, int offset) {
        Map<String, String> params = new HashMap<>();
        params.put("offset", Integer.toString(offset));
        params.put("length", Integer.toString(length));
        RestClient.getInstance().executeGet(context, URL, params, new RestCallback() {

            @Override
            public void onSuccess(Reader src) {
                Logger.d("Success");
                String body = null;
                try {
                    body = Strings.getStringFromReader(src);
                    CallLogs result = new Gson().fromJson(body, CallLogs.class);
                    // An empty body parses to null and is posted as an empty CallLogs with
                    // failedFetch false and items null, so subscribers must handle null items.
                    if (result != null) {
                        addLocalInformation(result);
                        result.offset = offset;
                    } else {
                        result = new CallLogs();
                    }
                    EventBus.getDefault().postSticky(result);
                } catch (Exception e) {
                    // A parse failure is logged and posted as a failed fetch.
                    Logger.e("Invalid json on Get CallLogs. body " + body + " error : " + e.getMessage());
                    // Any exception while reading, parsing or enriching is posted the same way as
                    // a request error.
                    CallLogs callLog = new CallLogs();
                    callLog.failedFetch = true;
                    EventBus.getDefault().postSticky(callLog);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error");
                CallLogs callLog = new CallLogs();
                callLog.failedFetch = true;
                EventBus.getDefault().postSticky(callLog);
            }
        });
    }

    public static class DeleteStatus {
        public final boolean success;

        DeleteStatus(boolean success) {
            this.success = success;
        }
    }

    /**
     * The popup uses the application context, so it does not depend on the calling screen. The
     * status event is not sticky and is dropped when no subscriber is registered.
     */
    private static void sendDeleteStatus(Context context, boolean success) {
        if (!success) {
            // On error, display popup
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                ErrorManager.showPopup(appContext, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            }
        }
        if (EventBus.getDefault().hasSubscriberForEvent(DeleteStatus.class)) {
            EventBus.getDefault().post(new DeleteStatus(success));
        }
    }

    public static void clear(final Context context) {
        RestClient.getInstance().executeDelete(context, URL, null, new RestCallback(true){

            @Override
            public void onSuccess(Reader data) {
                super.onSuccess(data);
                sendDeleteStatus(context, true);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.w("Error on clear call history " + e);
                // A 404 counts as success: the history was already absent.
                boolean success = (e instanceof GenericException) && (((GenericException)e).getReasonCode() == 404);
                sendDeleteStatus(context, success);
            }
        });
    }

    /** Deletes the call history entries with the given ids. */
    public static void delete(final Context context, String[] callHistoryIdsToDelete) {
        // Null or empty input returns early without sending a request or a status event.
        if (callHistoryIdsToDelete == null || callHistoryIdsToDelete.length == 0) {
            Logger.d("Nothing to delete!");
            return; // Nothing to be done.
        }
        StringBuilder bodyJson = new StringBuilder("[");
        for (String callHistoryId : callHistoryIdsToDelete) {
            bodyJson.append(String.format(DELETE_TEMPLATE, callHistoryId));
        }
        // Example: ids "a" and "b" give [{"callHistoryId": "a"},{"callHistoryId": "b"}] once the
        // trailing comma is cut and "]" is added.
        bodyJson.deleteCharAt(bodyJson.length() -1); // delete last coma
        bodyJson.append("]");
        final String json = bodyJson.toString();
        Logger.d("json Body " + json);
        RestClient.getInstance().executePost(context, URL_DELETE, null, json, new RestCallback(true){

            @Override
            public void onSuccess(Reader data) {
                super.onSuccess(data);
                sendDeleteStatus(context, true);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.w("Exception on Delete " + e);
                boolean success = (e instanceof GenericException) && (((GenericException)e).getReasonCode() == 404);
                sendDeleteStatus(context, success);
            }
        });
    }

    /**
     * Changes the items in place and returns the same object. Only external numbers without a
     * contact URI are looked up, and a match replaces the label and photo URL. The elapsed lookup
     * time is logged.
     */
    private static CallLogs addLocalInformation(CallLogs callLogs) {
        long refTime = System.currentTimeMillis();
        if (callLogs != null && callLogs.items != null) {
            for (CallLog item : callLogs.items) {
                if ((item.restUriContact == null) && "EXTERNAL_NUMBER".equals(item.remoteType)) {
                    Contact contact = SearchLocalContact.getAsContact(App.getAppContext(), item.remoteNumberE164);
                    if (contact != null) {
                        item.remoteUrlPhoto = contact.publicInfo.urlPhoto;
                        item.remoteLabel = contact.displayName;
                    }
                }
            }
            Logger.d("Increased time to search by " + (System.currentTimeMillis()- refTime) + " ms");
        }
        return callLogs;
    }
}
