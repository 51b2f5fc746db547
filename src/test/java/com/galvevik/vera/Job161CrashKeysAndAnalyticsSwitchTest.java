/*
 * Checks what a crash report holds after signing in: the user id, the platform host and port key,
 * a device-id key, and exactly one received-notification analytics event. The first push is logged
 * before analytics is switched off on the feature screen. The second, a REPORT push, is waited on
 * through the report-on-demand setting and must not add a second event.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.ui.activities.SettingsFeatureActivity;
import com.galvevik.vera.utils.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 161: a crash report carries the platform, device and user keys the app sets, and the
 * analytics events logged until the user turns analytics off in the feature settings; after
 * that, a push is no longer counted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job161CrashKeysAndAnalyticsSwitchTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theReportHasTheKeysAndAnalyticsStopWhenSwitchedOff() throws Exception {
        host = AppHost.start();
        host.signIn("alice", "2468");

        Pushes.deliver(Map.of("type", "L", "name", "first"));
        AppHost.waitFor("the first push", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("name=first")));
        SettingsFeatureActivity features = AppHost.open(SettingsFeatureActivity.class,
                new Intent(App.getAppContext(), SettingsFeatureActivity.class));
        features.findViewById(R.id.switchAnalytics).performClick();
        Pushes.deliver(Map.of("type", "REPORT"));
        // isReportOnDemand turning true shows the REPORT push was handled, so the wait ends only
        // after the second push.
        AppHost.waitFor("the second push", () -> Settings.isReportOnDemand(App.getAppContext()));

        Logger.e("Crash", new IllegalStateException("boom"));
        // Sorting by file name and taking the last one picks the report with the greatest name.
        File[] reports = new File(App.getAppContext().getFilesDir(), "crashlytics").listFiles();
        java.util.Arrays.sort(reports);
        String report = new String(Files.readAllBytes(reports[reports.length - 1].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("boom"));
        assertTrue(report, report.contains("userId: 42\n"));
        assertTrue(report, report.contains("key platform: 127.0.0.1:" + host.server.port() + "\n"));
        assertTrue(report, report.contains("key DID: "));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences even when the text ends with the event; one occurrence gives two pieces, so
        // the count is 1.
        assertEquals(report, 1, report.split("Analytics event : notifications_received", -1).length - 1);
    }
}
