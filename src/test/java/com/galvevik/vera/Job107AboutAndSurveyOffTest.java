/*
 * Signs in and checks that no dialog is shown, then opens About from settings and checks its
 * title. Five taps on the About logo follow. After them there must be no dialog, no next screen
 * and no started activity.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.AboutActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 107: Settings > About shows the app's page. Job 18: the survey stays off in this build:
 * neither the main screen's start nor five taps on the About logo show anything.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job107AboutAndSurveyOffTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aboutShowsTheAppAndTheSurveyStaysOff() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        // No dialog at all after sign-in, so no survey popped up on the main screen's start.
        assertNull(ShadowDialog.getLatestDialog());
        SettingsActivity settings = ScreenHost.openSettings(main);
        ScreenHost.tap(settings, R.id.settings_about);
        AboutActivity about = ScreenHost.follow(settings, AboutActivity.class);
        assertEquals("About", ((TextView) about.findViewById(R.id.label)).getText().toString());

        // Five taps on the logo, the gesture the survey would answer to; none of the three checks
        // below may find a dialog, a new screen or a started activity.
        for (int i = 0; i < 5; i++) {
            ScreenHost.tap(about, R.id.menuLogo);
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(AppHost.nextScreen(about));
        assertNull(shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity());
    }
}
