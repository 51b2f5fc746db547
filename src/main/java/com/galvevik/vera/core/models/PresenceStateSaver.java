/*
 * Tracks the last presence state known from the server and shows a notification when the server
 * reports a different one. The app's own requests are stored through setLastRequest, which also
 * overwrites the last server state, so the server echoing that same state is ignored. Server
 * reports enter through setLastServerState, which posts an EventSetServerState that the singleton
 * receives in onMessage on an EventBus background thread. The static fields hold the state shared
 * across these calls.
 */
package com.galvevik.vera.core.models;

import android.content.Intent;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.notifications.NotificationShower;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PresenceStateSaver {

    private static PresenceStateSaver instance;

    private final static long TWENTY_FIVE_SECONDS = 25000;

    private static long lastLocalRequestTimestamp;
    private static String lastLocalRequestState = "";

    private static long lastServerTimestamp;
    private static String lastServerState = "";

    /**
     * Creates the singleton lazily and registers it on the EventBus on any call where it is not
     * yet registered, so onMessage receives events once any caller has obtained the instance.
     * synchronized keeps two threads from creating two instances.
     */
    public static synchronized PresenceStateSaver getInstance() {

        if (instance == null)
            instance = new PresenceStateSaver();

        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }

        return instance;
    }

    /**
     * Null or empty states are ignored.
     */
    public void setLastRequest(final String newServerPresenceState) {
        if (TextUtils.isEmpty(newServerPresenceState)) {
            return;
        }

        lastLocalRequestTimestamp = System.currentTimeMillis();
        lastLocalRequestState = newServerPresenceState;

        // Overwriting the server state here is what suppresses the notification for a change the
        // user asked for.
        lastServerState = newServerPresenceState;

    }

    /**
     * Compares and stores nothing itself; that work happens in onMessage, off the caller's thread.
     */
    public void setLastServerState(String serverPresenceState, String nextPresenceState, String timeNextPresenceState) {
        Logger.in(serverPresenceState);

        if (TextUtils.isEmpty(serverPresenceState)) {
            return;
        }

        EventBus.getDefault().post(new EventSetServerState(serverPresenceState, nextPresenceState, timeNextPresenceState));
    }

    public static class EventSetServerState {

        final String serverPresenceState;
        final String nextPresenceState;
        final String timeNextPresenceState;


        public EventSetServerState(String serverPresenceState, String nextPresenceState, String timeNextPresenceState) {
            this.serverPresenceState = serverPresenceState;
            this.nextPresenceState = nextPresenceState;
            this.timeNextPresenceState = timeNextPresenceState;
        }
    }

    /**
     * ASYNC runs this on an EventBus background thread, and synchronized serialises events so the
     * compare-and-store of lastServerState is not interleaved.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onMessage(EventSetServerState event) {

        Logger.d("RCV server presence sate " + event.serverPresenceState);


        if (event == null || TextUtils.isEmpty(event.serverPresenceState)) {
            return;
        }


          /* Check if the previous state was different */
        if (lastServerState.equals(event.serverPresenceState)) {
            return;
        }

        // lastServerTimestamp stays 0 until the first differing state arrives, so that first
        // report only seeds the state. For example, reports A, then B, then B again produce one
        // notification, for B.
        boolean shouldDisplayNotification = lastServerTimestamp != 0;

        lastServerTimestamp = System.currentTimeMillis();
        lastServerState = event.serverPresenceState;

      /* Display a notification */
        if (shouldDisplayNotification) {
            String nextPresenceStateTime = Strings.getNextPresenceStateTimeString(App.getAppContext(), event.nextPresenceState, event.timeNextPresenceState);
            String presenceStateTime = Strings.getPresenceStateEndTimeString(App.getAppContext(), event.timeNextPresenceState);
            String presenceStateString = Strings.getPresenceStateLabel(App.getAppContext(), event.serverPresenceState);
            // Appends the end time in parentheses only when one could be formatted, giving "label
            // (time)"; otherwise the label is used alone.
            String contentText = !TextUtils.isEmpty(presenceStateTime) ? presenceStateString + " (" + presenceStateTime + ")" : presenceStateString;
            // Tapping the notification opens MainActivity.
            NotificationShower.showNotificationPresenceState(
                    Ui.getPresenceStateIcon(event.serverPresenceState),
                    contentText,
                    nextPresenceStateTime,
                    new Intent(App.getAppContext(), MainActivity.class));
        }
    }

    public static class EventToDisplay {
        public final String previousSeverPresenceState;
        public final String newServerPresenceState;

        EventToDisplay(String previousSeverPresenceState, String newServerPresenceState) {
            this.previousSeverPresenceState = previousSeverPresenceState;
            this.newServerPresenceState = newServerPresenceState;
        }
    }
}
