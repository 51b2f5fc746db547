/*
 * Signs in, moves the stored first-login time three days back, runs the queued work for the
 * pre-call promotion service, then opens the main screen. It checks that the dialog shown there
 * carries the set-up text with the application name filled in, and that its positive button leads
 * on to the feature settings. The preference edit has to be committed before the queued work runs,
 * because the work runs right after it and reads the stored time.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.services.PopupPromotingPrecallService;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsFeatureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 17: three days after the first login, the main screen invites the user to set up the
 * pre-call service; "Set up" opens the feature settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = QueuedWork.class)
public class Job017PrecallPromotionTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void setUpOpensTheFeatureSettings() throws Exception {
        host = AppHost.start();
        host.signIn("alice", "2468");
        // the first login was three days ago
        SharedPreferences domain = ApplicationProvider.getApplicationContext().getSharedPreferences("domain-storage", 0);
        // Reads the stored time (0 if absent) and subtracts 3 × 86,400,000 ms = 259,200,000 ms,
        // which is three days. commit() writes synchronously, so the queued work below reads the
        // shifted value rather than racing an asynchronous apply().
        domain.edit().putLong("tFirstLogin", domain.getLong("tFirstLogin", 0) - 3 * 86_400_000L).commit();
        // The result of running the queued work for the promotion service must be positive. A zero
        // fails here, before the main screen is opened.
        assertTrue(QueuedWork.run(PopupPromotingPrecallService.class) > 0);

        MainActivity main = AppHost.open(MainActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected message is the set-up string formatted with the application name as its
        // argument, compared as plain text.
        assertEquals(main.getString(R.string.main_popup_setup_precallservice_text, main.getString(R.string.application_name)),
                shadowOf(prompt).getMessage().toString());
        // The positive button is the set-up action, and the main screen must then lead to
        // SettingsFeatureActivity.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenHost.follow(main, SettingsFeatureActivity.class);
    }
}
