/*
 * Registers an app that handles browsable https VIEW intents, opens settings, taps Help, and
 * checks that the next started intent is a VIEW of the support page address.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.IntentFilter;

import com.galvevik.vera.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 108: Settings > Help opens the support page in the phone's browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job108HelpTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void helpOpensTheSupportPage() throws Exception {
        host = AppHost.start();
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        // The filter is registered under another package so the help link has an app that resolves
        // it.
        ScreenHost.installApp("org.example.browser", web);
        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));

        ScreenHost.tap(settings, R.id.settings_help);
        // The intent the settings screen starts next must view the support page over https.
        Intent browser = ScreenHost.next(settings);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.support-portal.example/help.html", browser.getDataString());
    }
}
