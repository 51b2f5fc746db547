/*
 * Installs a device calendar with one customer visit an hour ahead and grants calendar reading. In
 * calendar settings it picks the sync_3 period and the meeting presence, then taps sync. After the
 * success popup it opens the main screen again, waits until the current profile's next calendar
 * presence state is the customer-meeting value, and checks that its time equals the visit's start.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsCalendarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 102: Settings > Calendar > sync now: the events of the phone's primary calendar in the
 * chosen period go to the platform with the chosen presence state, which becomes my next presence.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job102CalendarSyncNowTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void myMeetingBecomesMyNextPresence() throws Exception {
        host = AppHost.start();
        Application app = ApplicationProvider.getApplicationContext();
        DeviceCalendar.install();
        long calendar = DeviceCalendar.workCalendar();
        // 3,600,000 ms is one hour, so the visit starts an hour from now.
        long start = System.currentTimeMillis() + 3_600_000L;
        DeviceCalendar.customerVisit(calendar, start);
        // Granted before any screen opens, so calendar reading is allowed by the time the sync
        // runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);

        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));
        ScreenHost.tap(settings, R.id.settings_calendar);
        SettingsCalendarActivity calendarSettings = ScreenHost.follow(settings, SettingsCalendarActivity.class);
        ScreenHost.tap(calendarSettings, R.id.sync_3);
        ScreenHost.tap(calendarSettings, R.id.layout_presence_meeting);
        ScreenHost.tap(calendarSettings, R.id.sync_button);
        String done = app.getString(R.string.settings_calendar_sync_successfull);
        // The popup is polled by its text, since the sync finishes some time after the tap.
        AppHost.waitFor("the sync popup", () -> done.equals(ScreenHost.popupOnScreen()));

        AppHost.open(MainActivity.class, new Intent(app, MainActivity.class));
        String customerMeeting = "$professionalActivity$notAtDesk$meeting$customerMeeting";
        AppHost.waitFor("my next presence", () -> customerMeeting.equals(UserProfile.getCurrent().user.nextCalendarPresenceState));
        // The time is kept as the decimal text of epoch milliseconds: a start of 3,605,000 would
        // be expected as "3605000".
        assertEquals(String.valueOf(start), UserProfile.getCurrent().user.timeNextCalendarPresenceState);
    }
}
