/*
 * The test edits the stub server's seed before the host starts, so the signed-in account carries
 * the changed profile, services and capabilities. It then opens the settings screen and checks six
 * rows hidden and three shown. seedWith must run before AppHost.start for the edits to take
 * effect.
 */
package com.galvevik.vera.ui.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galvevik.vera.AppHost;
import com.galvevik.vera.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Which settings rows show for another profile: softphone needs GSM as well, messages need a
 * secure Matrix account, calendar its permission, voicemail and account their server
 * capabilities; Zoom and Coligo (with a personal room) show when the profile has them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityRowsTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        // A system property lasts for the whole JVM, so clearing it keeps this edited seed out of
        // the tests run after.
        System.clearProperty("stubs.server.seed");
    }

    @Test
    public void rowsFollowProfileAndCapabilities() throws Exception {
        // Runs before AppHost.start below, so the server starts from the edited seed.
        com.galvevik.vera.ScreenHost.seedWith(seed -> {
            JsonObject account = seed.getAsJsonObject("account");
            JsonObject profile = account.getAsJsonObject("profile");
            profile.addProperty("isGSMAllowed", false);
            profile.addProperty("isExternalCalendarSyncAllowed", false);
            JsonObject services = account.getAsJsonObject("externalServices");
            services.getAsJsonObject("Matrix").addProperty("secureAllowed", false);
            // Zoom is added as an empty object. Coligo gets a PersonalColigoRoom entry.
            services.add("Zoom", new JsonObject());
            JsonObject coligo = new JsonObject();
            coligo.add("PersonalColigoRoom", new JsonObject());
            services.add("Coligo", coligo);
            // Turning these two capabilities off is what the voicemail and account rows are
            // checked against.
            JsonObject caps = seed.getAsJsonObject("platform").getAsJsonObject("capabilities");
            caps.addProperty("isVoicemailSettings", false);
            caps.addProperty("isConfigUpdate", false);
        });
        host = AppHost.start();
        SettingsActivity settings = com.galvevik.vera.ScreenHost.openSettings(host.signIn("alice", "2468"));
        for (int row : new int[]{R.id.settings_account, R.id.settings_softphone, R.id.settings_voicemail,
                R.id.settings_messages, R.id.settings_calendar, R.id.settings_theme}) {
            // The row's resource entry name is the assertion message, so a failure names the row.
            assertEquals(settings.getResources().getResourceEntryName(row), View.GONE, settings.findViewById(row).getVisibility());
        }
        // settings_feature is expected visible too, with nothing in the seed changed for it.
        for (int row : new int[]{R.id.settings_zoom, R.id.settings_coligo, R.id.settings_feature}) {
            assertEquals(settings.getResources().getResourceEntryName(row), View.VISIBLE, settings.findViewById(row).getVisibility());
        }
    }
}
