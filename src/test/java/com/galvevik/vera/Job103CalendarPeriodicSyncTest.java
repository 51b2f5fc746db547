/*
 * Turns the automated sync switch on in calendar settings and asks WorkManager about the unique
 * work named LOCALCALENDAR_SYNCWORK, expecting an enqueued job. The test then starts that job
 * directly through WorkManager's processor, so it does not wait for the job's constraints to be
 * met, and waits for the calendar POST with 204 in the fake server's log. Finally it turns the
 * switch off and waits for the job's state to become CANCELLED.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsCalendarActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 103: Settings > Calendar > automated sync schedules the periodic calendar sync with
 * WorkManager; when WorkManager runs it, the calendar goes to the platform; switching it off
 * cancels it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job103CalendarPeriodicSyncTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theSwitchSchedulesAndCancelsThePeriodicSync() throws Exception {
        host = AppHost.start();
        Application app = ApplicationProvider.getApplicationContext();
        DeviceCalendar.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));
        ScreenHost.tap(settings, R.id.settings_calendar);
        SettingsCalendarActivity calendar = ScreenHost.follow(settings, SettingsCalendarActivity.class);

        ScreenHost.tap(calendar, R.id.switchAutomatedSync);
        // get(0) takes the first record of that unique work; after the tap there must be at least
        // one, or this throws.
        WorkInfo work = sync(app).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());

        // WorkManager runs it (its network constraint met)
        ((WorkManagerImpl) WorkManager.getInstance(app)).getProcessor().startWork(work.getId().toString());
        // The job's effect is polled for in the request log instead of being asserted right after
        // the start call.
        AppHost.waitFor("the calendar sent", () -> host.server.requests().stream()
                .anyMatch(r -> r.startsWith("POST /restletrouter/v2/mobile/service/syncExternalCalendar -> 204")));

        ScreenHost.tap(calendar, R.id.switchAutomatedSync);
        // sync is called anew on each poll, so each check reads fresh state until the first record
        // reports CANCELLED.
        AppHost.waitFor("the sync cancelled", () -> sync(app).get(0).getState() == WorkInfo.State.CANCELLED);
    }

    /**
     * Blocks on the future returned by getWorkInfosForUniqueWork and turns its checked exceptions
     * into an AssertionError. This lets callers, including a waitFor condition, use the helper
     * without handling exceptions, and any failure still fails the test.
     */
    private static List<WorkInfo> sync(Application app) {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("LOCALCALENDAR_SYNCWORK").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
