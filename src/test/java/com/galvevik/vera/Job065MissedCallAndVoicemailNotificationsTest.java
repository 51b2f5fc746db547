/*
 * Signs in with pushes connected and reads the app's notifications through the shadow notification
 * manager by id: 987 for missed calls, 990 for the unmanaged group call, 988 for voicemails, and
 * 989, which must stay absent. A voicemail that the server pushes adds 988, and its intent opens
 * the history on page 1. Opening the history then removes 987 while the calls badge stays visible.
 * title() and opened() read a notification's title extra and the intent saved in its
 * PendingIntent.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 65: after login the missed calls and the unanswered group call are notified and the calls
 * tab shows its badge; a new voicemail the platform pushes is notified and opens the voicemail
 * tab; once the history has been looked at, the missed-call notification goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job065MissedCallAndVoicemailNotificationsTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void missedCallsAndANewVoicemailAreNotifiedWithTheBadge() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        MainActivity main = host.signIn("alice", "2468");
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);       // the window gains focus
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notifications are posted after the sign-in's background loading, so the test waits
        // for 987 to appear.
        AppHost.waitFor("the missed calls notification", () -> notifications.getNotification(987) != null);
        // The title is formatted with a count of 2 missed calls.
        assertEquals(main.getString(R.string.notification_new_missed_calls, 2), title(notifications.getNotification(987)));
        // The default of -1 separates a missing initPage extra from page 0.
        assertEquals(0, opened(notifications.getNotification(987)).getIntExtra("initPage", -1));
        assertEquals(main.getString(R.string.notification_new_group_call_notManaged), title(notifications.getNotification(990)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.calls_notification).getVisibility());

        host.server.newVoicemail("+4790011223", 9);
        AppHost.waitFor("the voicemail notification", () -> notifications.getNotification(988) != null);
        // After the push, the voicemail title is formatted with a count of 3.
        assertEquals(main.getString(R.string.notification_new_voicemails, 3), title(notifications.getNotification(988)));
        Intent vm = opened(notifications.getNotification(988));
        assertEquals(HistoryActivity.class.getName(), vm.getComponent().getClassName());
        // Page 1 is the voicemail page of the history, while page 0, which the missed-calls
        // notification opens, is the calls page.
        assertEquals(1, vm.getIntExtra("initPage", -1));

        main.findViewById(R.id.layout_calls).performClick();
        AppHost.open(HistoryActivity.class, AppHost.nextScreen(main));
        // Opening the history marks the missed calls as seen, which cancels notification 987.
        AppHost.waitFor("the missed calls seen", () -> notifications.getNotification(987) == null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.calls_notification).getVisibility());   // the voicemails are unread
        // Notification 989 is never posted anywhere in this flow.
        assertNull(notifications.getNotification(989));
    }

    static String title(Notification n) {
        // String.valueOf turns a null title into "null", so a missing title fails the comparison
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static Intent opened(Notification n) {
        // Robolectric's PendingIntent shadow returns the intent the PendingIntent was built with,
        // so the test can read that intent's target and extras.
        return shadowOf(n.contentIntent).getSavedIntent();
    }
}
