/*
 * Sends a REPORT push through the Firebase messaging service and checks that Settings shows the
 * report button, then hides it after a tap. The main looper is then run until the app tries to end
 * its process. A custom security manager turns System.exit into a SecurityException, so the test
 * survives the exit and can read its status. Afterwards the test reads the newest file in the
 * crashlytics folder and the next alarm scheduled with AlarmManager.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 111: the platform's REPORT push shows the report button in Settings; pressing it sends a
 * crash report carrying the report id, schedules the main screen to come back and ends the app's
 * process (here the process end is stopped at System.exit and checked).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job111ReportOnDemandTest {

    private AppHost host;

    @After
    public void stop() {
        // Also reset here, so a test that failed before its own reset does not leave the
        // exit-blocking manager in place for later tests.
        System.setSecurityManager(null);
        host.stop();
    }

    @Test
    public void theReportButtonSendsTheReportAndRestartsTheApp() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        // The extra "type" set to REPORT selects the report path, and reportID R-77 is the id
        // later expected in the report text.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("type", "REPORT").putExtra("reportID", "R-77");
        // create() and then startCommand(0, 1) run the service's start path with this intent, with
        // no flags and start id 1.
        Robolectric.buildService(VeraFirebaseMessagingService.class, push).create().startCommand(0, 1);
        SettingsActivity settings = ScreenHost.openSettings(main);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.button_report_on_demand).getVisibility());

        ScreenHost.tap(settings, R.id.button_report_on_demand);
        assertEquals(View.GONE, settings.findViewById(R.id.button_report_on_demand).getVisibility());
        assertFalse(Settings.isReportOnDemand(settings));
        // Installed only after the tap and before the looper runs, so exit is blocked exactly
        // while the posted work executes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // Advancing the main looper by two seconds of fake time runs the delayed work that
            // ends the process; reaching the next line means no exit was tried.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            throw new AssertionError("the app did not end its process");
        } catch (RuntimeException expected) {
            Throwable cause = expected;
            // The SecurityException may arrive wrapped, so the loop walks the cause chain until it
            // finds one or the chain ends; exit status 0 gives the message "exit 0".
            while (!(cause instanceof SecurityException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals("exit 0", cause.getMessage());
        }
        System.setSecurityManager(null);

        Application app = ApplicationProvider.getApplicationContext();
        // Reports are files under crashlytics in the app's files folder; the last one listed is
        // read whole as text.
        File[] reports = new File(app.getFilesDir(), "crashlytics").listFiles();
        String report = new String(Files.readAllBytes(reports[reports.length - 1].toPath()));
        assertTrue(report, report.contains("key reportID: R-77") && report.contains("On demand crash report ID R-77"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped through its shadow to reach the intent it will
        // fire, which must target MainActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
