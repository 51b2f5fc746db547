/*
 * Seeds the test server so that login flags an update, and runs the queued update work. It then
 * opens the main screen and checks that the update dialog shows the expected message and that its
 * positive button opens the app's store entry. The QueuedWork shadow lets the test run the queued
 * work for a given service and count how much ran.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 16: the platform flags an update at login; back on the main screen the app offers it, and
 * Update opens the store page of the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = QueuedWork.class)
public class Job016UpdatePromptTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        // The property is cleared so the seed this test set does not reach later tests in the same
        // JVM.
        System.clearProperty("stubs.server.seed");
    }

    @Test
    public void updateOpensTheStore() throws Exception {
        ScreenHost.seedWith(seed -> seed.getAsJsonObject("platform").addProperty("notifyForUpdate", true));
        host = AppHost.start();
        host.signIn("alice", "2468");
        // Exactly one queued piece of work for the update service must have run. The dialog
        // checked below comes after it.
        assertEquals(1, QueuedWork.run(AppUpdateService.class));

        MainActivity main = AppHost.open(MainActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class));
        // The dialog is taken as the latest one shown. It must be an AlertDialog, or the cast
        // fails.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_update_notification_text), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        Intent store = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.phoneapp", store.getDataString());
    }
}
