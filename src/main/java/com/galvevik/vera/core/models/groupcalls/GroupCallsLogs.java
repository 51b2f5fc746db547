/*
 * Fetches the group-call history from the server and keeps the last response in two static caches:
 * a Summary for the list and a FullGroupsJsonModel that also holds each item's occurrences. Both
 * caches are parsed from the same body, so their item indices line up. fetchSummary posts the
 * summary items, or GroupCalls.EventFailed, on the EventBus. getDetailCallsHistory later turns a
 * list position into a GroupCallsDetail from the full cache, so it returns null until a fetch has
 * succeeded.
 */
package com.galvevik.vera.core.models.groupcalls;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

public class GroupCallsLogs {
    static class FullGroupsJsonModel{
        int count;
        GroupCalls.fullItemModel[] items = new GroupCalls.fullItemModel[0];
    }

    static class Summary{
        public int count = 0;
        public GroupCalls.Summary[] items = new GroupCalls.Summary[0];
    }

    private final static String URL = ConstsRest.V2_BASE_HISTORY + "GroupCallHistory";
    private static FullGroupsJsonModel instanceFullModel = null;
    private static GroupCallsLogs.Summary summary = null;

    public static void fetchSummary(final Context context, boolean forceRefresh) {

        // Without forceRefresh, a cached result is posted at once. The request below runs in every
        // case, so subscribers may receive the items twice.
        if (instanceFullModel != null && summary !=null && !forceRefresh) {
            // Post the cached summary right away, then refresh it from the server
            EventBus.getDefault().post(summary.items);
        }
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                String bodyString = null;
                // Any exception from reading or parsing the body is reported as EventFailed, the
                // same event that a network error produces.
                try {
                    bodyString = (Strings.getStringFromReader(body));
                    summary = new Gson().fromJson(bodyString, GroupCallsLogs.Summary.class);
                    instanceFullModel = new Gson().fromJson(bodyString, FullGroupsJsonModel.class);
                    EventBus.getDefault().post(summary.items);
                } catch (Exception e) {
                    Logger.e("Invalid json on Get CallLogs. body " + bodyString + " error : " + e.getMessage());
                    EventBus.getDefault().post(new GroupCalls.EventFailed());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Error");
                EventBus.getDefault().post(new GroupCalls.EventFailed());
            }
        });
    }

    public static GroupCallsDetail getDetailCallsHistory(int position, String threadID){
        GroupCalls.fullItemModel item = null;
        // A position at or beyond the cached item count, or no cache at all, yields null.
        if (instanceFullModel != null && instanceFullModel.items.length > position){
            item = instanceFullModel.items[position];
        }

        if (item == null) {
            Logger.d("WT? should not be null. ");
            return null;
        }
        return new GroupCallsDetail(item);
    }
}
