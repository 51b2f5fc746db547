/*
 * Holds the notification counters returned by the history Notifications endpoint. It keeps the
 * last parsed copy in a static instance and publishes it as a sticky EventBus event. fetch first
 * makes sure the "historyLogL" realtime listener is installed. It then asks for data with or
 * without that listener, depending on whether installation worked. Before posting, getData zeroes
 * counters that the current profile does not use. Matrix counters live in separate static fields
 * that the setters maintain apart from the server data.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class Log {

    /**
     * Instance fields are filled by Gson, matched by name against the response JSON.
     */
    public int unreadMissedCalls = 0;
    public int missedGroupsCallsCount = 0;
    public int ongoingGroupsCallsCount = 0;
    public int unreadTextMessages = 0;
    public int unreadVoiceMails = 0;
    public boolean isGSMLastestUnreadMissedCall = false;

    private static String url = ConstsRest.V2_BASE_HISTORY.concat("Notifications");

    /**
     * Static fields are skipped by Gson, so a fetch never overwrites these; they change only
     * through the setters.
     */
    private static int mtrxUnreadMessages = 0;
    private static int mtrxNewInvites = 0;

    /**
     * Last published counters; null until the first successful parse or reset().
     */
    private static Log instance = null;

    private static void getData(final Context context, boolean withListeners) {

        UserProfile userProfile = UserProfile.getCurrent();
        // With no profile nothing is requested or posted; subscribers keep whatever sticky value
        // they had.
        if (userProfile == null) {
            Logger.i("userProfile null. not executing the fetch log. wait for synch / white login done. ");
            return;
        }
        Map<String, String> params = null;
        // The listenerName parameter is sent only when the realtime listener is in use.
        if (withListeners) {
            params = new HashMap<String, String>();
            params.put("listenerName", "historyLogL");
        }
        RestClient.getInstance().executeGet(context, url, params, new RestCallback() {
            @SuppressWarnings("nls")
            @Override
            public void onSuccess(Reader br) {
                String jsonString = null;
                try {
                    jsonString = Strings.getStringFromReader(br);
                    // An empty body returns without posting and keeps the previous instance.
                    if (TextUtils.isEmpty(jsonString)) {
                        Logger.w("Unexpected error parsing Notifications. Empty response.");
                        return;
                    }
                    Gson gson = new Gson();
                    Log log = gson.fromJson(jsonString, Log.class);
                    instance = log;
                    UserProfile user = UserProfile.getCurrent();
                    // Unread text counts are zeroed when the profile supports Matrix, since those
                    // messages are counted separately.
                    if (instance.unreadTextMessages > 0) {

                        if (user != null && user.isMatrixSupported) {

                            Logger.i("Discard Istra unread messages. Matrix enabled.");
                            instance.unreadTextMessages = 0;

                        }
                        else {

                            Logger.w("Instance user profile is null. This should never happen! IM = " + instance.unreadTextMessages);
                        }
                    }

                    if (instance.missedGroupsCallsCount > 0) {

                        // Missed group calls are kept only when there is a profile with an
                        // extension, smart group history is on, and there is at least one group;
                        // any other case zeroes them.
                        if (user == null || user.extension == null || !user.extension.isSmartGroupHistory || user.groups.length == 0) {

                            Logger.i("Discard Istra missed group calls. smartGroupHistory not activated.");
                            instance.missedGroupsCallsCount = 0;
                        }
                    }

                    // Sticky, so subscribers that register later still receive the latest
                    // counters.
                    EventBus.getDefault().postSticky(log);

                }
                catch (JsonSyntaxException e) {
                    Logger.w("Unexpected error parsing Notifications. [" + jsonString + "] " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception exception) {
                Logger.w("Error get Logs.");

                // Workaround. Instance must be initialize in case of error
                if (instance == null) {
                    // Only a first failure publishes a zeroed Log; an existing instance is left as
                    // it was, and nothing is posted.
                    reset();
                }

            }
        });
    }

    /**
     * set true replaces the value, false adds a delta. Example: at 3, (2, false) gives 5 and (2,
     * true) gives 2; a negative delta lowers it.
     */
    public static void setMtrxUnreadMessages(int mtrxUnreadMessages, boolean set) {

        Log.mtrxUnreadMessages = set ? mtrxUnreadMessages : Log.mtrxUnreadMessages + mtrxUnreadMessages;
        Logger.in(" " + Log.mtrxUnreadMessages);

    }

    public static void setMtrxNewInvites(int mtrxNewInvites, boolean set) {

        Log.mtrxNewInvites = set ? mtrxNewInvites : Log.mtrxNewInvites + mtrxNewInvites;
        Logger.in(" " + Log.mtrxNewInvites);
    }

    public static int getMrxUnreadMessages() {

        return mtrxUnreadMessages;
    }

    public static int getMtrxNewInvites() {

        return mtrxNewInvites;
    }

    /**
     * Requires the application context to be the App class. While the listener is not ready,
     * bForce is ignored: once installed it fetches with the listener, and if installation fails it
     * fetches without it.
     */
    public static void fetch(final Context context, boolean bForce) {
        
        RealtimeListeners listeners = ((App) context.getApplicationContext()).getRealtimeListeners();

        if (!listeners.isListenerReady("historyLogL")) {
            listeners.addListener("historyLogL", new RealtimeListeners.RTCallback() {

                @Override
                public void realtimeSuccess(String listenerName) {
                    // fire intialize ..
                    Log.getData(context, true);

                }

                @Override
                public void realtimeFailed(String listenerName, String reason) {
                    Logger.w("Cannot install the realtime");
                    // fetch without the realtime listener
                    getData(context, false);
                }
            });
        }
        else {
            // Once the listener is ready, a request is made only when forced or when nothing is
            // cached; otherwise the cached counters are reposted.
            if (bForce || instance == null) {
                getData(context, true);
            }
            else {
                Logger.d("Return the current Log instance.");
                EventBus.getDefault().postSticky(instance);
            }
        }

    }

    /**
     * Publishes an all-zero Log, replacing any cached counters.
     */
    public static void reset() {
        instance = new Log();
        EventBus.getDefault().postSticky(instance);
    }

    /**
     * Sums only missed calls, text messages and voicemails; group counts and Matrix counters are
     * excluded. Example: 2 + 1 + 3 = 6.
     */
    public int getMissedEventCount() {

        return unreadMissedCalls + unreadTextMessages + unreadVoiceMails;
    }

}
