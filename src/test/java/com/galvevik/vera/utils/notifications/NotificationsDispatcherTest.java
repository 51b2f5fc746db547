package com.galvevik.vera.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The notification rules on the counters (job 65): a kind is notified only when its count rose
 * above the saved one, messages before missed calls before voicemails, no missed-call
 * notification when the latest was a GSM call, and a notification goes once its count is 0.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsDispatcherTest {

    private final NotificationManager manager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager nm = shadowOf(manager);

    @Test
    public void onlyRisingCountsAreNotifiedOneKindAtATime() {
        post(2, 1, 0, false, 0);
        assertEquals(string(R.string.notification_new_missed_calls, 2), title(987));
        assertNull(nm.getNotification(988));                        // missed calls first

        post(2, 2, 0, false, 0);
        assertEquals(string(R.string.notification_new_voicemails, 2), title(988));

        manager.cancelAll();
        post(2, 2, 0, false, 0);                                    // nothing new
        assertEquals(0, nm.size());
        post(3, 2, 0, true, 1);                                     // the latest missed call was a GSM call
        assertNull(nm.getNotification(987));
        assertEquals(string(R.string.notification_new_group_call_notManaged), title(990));

        post(3, 3, 1, false, 1);                                    // messages before voicemails
        assertEquals(string(R.string.notification_new_message), title(989));
        assertNull(nm.getNotification(988));

        post(0, 0, 0, false, 0);
        assertEquals(0, nm.size());
    }

    private static void post(int missed, int voicemails, int messages, boolean gsm, int groupCalls) {
        Log log = new Log();
        log.unreadMissedCalls = missed;
        log.unreadVoiceMails = voicemails;
        log.unreadTextMessages = messages;
        log.isGSMLastestUnreadMissedCall = gsm;
        log.missedGroupsCallsCount = groupCalls;
        EventBus.getDefault().postSticky(log);
    }

    private String title(int id) {
        Notification n = nm.getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String string(int id, Object... args) {
        return App.getAppContext().getString(id, args);
    }
}
