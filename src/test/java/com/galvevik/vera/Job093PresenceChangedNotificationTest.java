/*
 * Builds a device calendar with two meetings one hour apart, syncs it through the calendar
 * settings screen and checks the notification the app posts once the first meeting starts. Read
 * access to the calendar is granted before the settings are opened. The sync options are then
 * tapped, and the meetings are added just before the sync runs. After waiting for the success
 * popup and for the start time to pass, the test opens a new main screen. It reads the
 * notification through Robolectric's shadow of NotificationManager: its title, the activity its
 * content intent starts, and the text of its inflated custom view.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsCalendarActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 93: a meeting of my phone's calendar, synced to the platform, starts: my presence changes
 * without me, and the app tells me so in a notification that opens the main screen and says when
 * the next meeting, right after it, starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job093PresenceChangedNotificationTest {

    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    @Test
    public void aStartingMeetingIsNotified() throws Exception {
        host = AppHost.start();
        Application app = ApplicationProvider.getApplicationContext();
        DeviceCalendar.install();
        // install comes first; workCalendar then gives the id of the calendar the meetings are
        // added to.
        long calendar = DeviceCalendar.workCalendar();
        // Granted before the settings screen opens, so the app can read the calendar when the sync
        // runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);

        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));
        ScreenHost.tap(settings, R.id.settings_calendar);
        SettingsCalendarActivity calendarSettings = ScreenHost.follow(settings, SettingsCalendarActivity.class);
        ScreenHost.tap(calendarSettings, R.id.sync_3);
        ScreenHost.tap(calendarSettings, R.id.layout_presence_meeting);
        // Starting three seconds ahead keeps the meeting's start after the sync; a later wait lets
        // the start pass by half a second.
        long start = System.currentTimeMillis() + 3_000L; // the meeting starts just after the sync
        DeviceCalendar.customerVisit(calendar, start);
        // The second meeting starts exactly 3,600,000 ms, one hour, after the first, and its start
        // is the time the notification must name.
        DeviceCalendar.customerVisit(calendar, start + 3_600_000L);
        ScreenHost.tap(calendarSettings, R.id.sync_button);
        AppHost.waitFor("the sync", () -> app.getString(R.string.settings_calendar_sync_successfull).equals(ScreenHost.popupOnScreen()));
        // The notification is expected only once the meeting has begun, so the test waits until
        // half a second past the start.
        AppHost.waitFor("the meeting's start", () -> System.currentTimeMillis() > start + 500);

        AppHost.open(MainActivity.class, new Intent(app, MainActivity.class)); // the profile is read again
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The notification is looked up by the same fixed id both while waiting and afterwards.
        AppHost.waitFor("the notification", () -> shadowOf(notifications).getNotification(991) != null);
        Notification shown = shadowOf(notifications).getNotification(991);
        assertEquals(app.getString(R.string.text_presenceState_CUSTOMER_MEETING),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().split(" \\(")[0]);
        // shadowOf on the PendingIntent gives back the Intent it was built with, whose component
        // names the screen it opens.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The RemoteViews are inflated into a new FrameLayout so that their text can be read like
        // any other view.
        View content = shown.contentView.apply(app, new FrameLayout(app));
        // The expected content names the second meeting's start. For example, a first meeting on
        // Wed 10:00 makes the text end in "from Wed 11:00".
        assertEquals(app.getString(R.string.text_presenceState_CUSTOMER_MEETING) + " from "
                        + new SimpleDateFormat("EEE HH:mm").format(new Date(start + 3_600_000L)),
                ((TextView) content.findViewById(R.id.notification_content)).getText().toString());
    }
}
