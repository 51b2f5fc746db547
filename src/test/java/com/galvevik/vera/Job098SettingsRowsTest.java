/*
 * Signs in, opens settings from the main screen and checks the visibility of each row. The rows in
 * one list of ids must be VISIBLE and the rows in a second list must be GONE.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galvevik.vera.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 98: the settings list from the main screen shows the rows this user's profile and the
 * server's capabilities allow (softphone, voicemail, messages, calendar, account), without theme,
 * Coligo or Zoom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job098SettingsRowsTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theRowsFollowMyProfile() throws Exception {
        host = AppHost.start();
        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));
        for (int row : new int[]{R.id.settings_account, R.id.settings_softphone, R.id.settings_voicemail,
                R.id.settings_messages, R.id.settings_calendar, R.id.settings_feature, R.id.settings_help}) {
            // The row's resource entry name is the assertion message, so a failure names the row
            // instead of printing its numeric id.
            assertEquals(settings.getResources().getResourceEntryName(row), View.VISIBLE, settings.findViewById(row).getVisibility());
        }
        for (int row : new int[]{R.id.settings_theme, R.id.settings_coligo, R.id.settings_zoom, R.id.button_report_on_demand}) {
            // GONE rather than INVISIBLE: these rows must take up no space in the list, not merely
            // be hidden.
            assertEquals(settings.getResources().getResourceEntryName(row), View.GONE, settings.findViewById(row).getVisibility());
        }
    }
}
