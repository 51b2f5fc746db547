/*
 * Fetches the list of service names, normalizes each to a "~"-prefixed form, and drops four names.
 * The result is kept in two static copies, an array and a list. Every fetch outcome, success or
 * error, posts the current array as a sticky event, so a subscriber always gets an answer,
 * possibly the previous or empty list.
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
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AvailableServices {

    private static final String url = ConstsRest.V2_BASE_SERVICE.concat("AvailableServices");
    /**
     * Doubles as the cache marker. While it is empty, even a fetch with needFetch false calls the
     * server again, including after the server returned an empty list.
     */
    static String[] services = new String[0];
    private static List<String> lServices = new ArrayList<>();

    public boolean failedFetch = false;

    /** @param needFetch true if you really want to send the request.
                         false if you accept a cached value */
    public static void fetch(Context context, boolean needFetch) {
        // With a non-empty cache and no forced fetch, the stored array is reposted and no request
        // is made.
        if (services.length > 0 && !needFetch) {
            // Nothing to do. Services previously fetched. post as sticky
            EventBus.getDefault().postSticky(services);
            return;
        }
        RestClient.getInstance().executeGet(context, url, null, new RestCallback() {
            @Override
            public void onSuccess(Reader data) {
                Logger.d("Success");
                String[] fetched = new Gson().fromJson(data, String[].class);
                // A null parse result, such as from an empty body, leaves the previous list in
                // place, and that list is what gets posted.
                if (fetched != null) {
                    normalize(fetched);
                }
                EventBus.getDefault().postSticky(services);
            }

            @Override
            public void onError(Exception e) {
                // Errors keep the previous list and post it anyway, so waiting subscribers are not
                // left without an event.
                Logger.w("Unexpected error retrieving the list of services available.");
                // Dont notify user. Not a fatal error.
                EventBus.getDefault().postSticky(services);
            }
        });
    }

    /**
     * Example: "Voicemail" becomes "~Voicemail" and is kept, "~Foo" is kept unchanged, and
     * "RingBackTone" becomes "~RingBackTone" and is dropped by the switch.
     */
    private static void normalize(String[] services) {
        List<String> allowedItems = new ArrayList<>();
        for (String item : services) {
            String cleaned = item;
            if (!cleaned.startsWith("~")) {
                cleaned = "~".concat(cleaned);
            }
            switch (cleaned) {
                case "~AvailabilityAttendant":
                case "~PersonalAttendantService":
                case "~AwayAttendant":
                case "~RingBackTone":
                    break;
                default:
                    allowedItems.add(cleaned);
            }
        }
        // Both fields are replaced rather than changed in place, so lists handed out earlier keep
        // their old contents.
        lServices = allowedItems;
        AvailableServices.services = allowedItems.toArray(new String[0]);
    }

    public static List<String> getCurrentServicesAsList() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(lServices);
    }

}
