/*
 * Opens the Features screen from settings and flips four switches in order. The call-recording
 * opt-out and call waiting are confirmed on the current profile and by PUTs to the Extension
 * config in the server log. The pre-call service is read back from the phone's own settings, with
 * its warning and the overlay-permission request. Analytics must invert whatever value it started
 * with.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsFeatureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 104: Settings > Features: the call-recording opt-out and call waiting go to the platform;
 * the pre-call service is kept on the phone and asks for the overlay permission; analytics can be
 * switched off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job104FeatureSwitchesTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theSwitchesReachThePlatformAndThePhone() throws Exception {
        host = AppHost.start();
        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));
        ScreenHost.tap(settings, R.id.settings_feature);
        SettingsFeatureActivity features = ScreenHost.follow(settings, SettingsFeatureActivity.class);

        ScreenHost.tap(features, R.id.switchOptCallRecorded);
        // Each profile flag is waited for before the next tap, so the two changes reach the
        // platform one after the other.
        AppHost.waitFor("the opt-out stored", () -> UserProfile.getCurrent().extension.optOutCallRecorded);
        ScreenHost.tap(features, R.id.switchCallWaiting);
        AppHost.waitFor("call waiting dropped", () -> UserProfile.getCurrent().extension.dropCallWaiting);
        // At least two, not exactly two: each switch must have produced a 204 PUT to an Extension
        // config path, and further such PUTs don't fail the test.
        assertTrue(host.server.requests().stream().filter(r -> r.startsWith("PUT /restletrouter/v2/mobile/config/Extension/")
                && r.endsWith("-> 204")).count() >= 2);

        ScreenHost.tap(features, R.id.switchPreCallService);
        // Read back at once from the phone's settings, with no wait and no platform request
        // expected.
        assertTrue(Settings.isPreCallService(features));
        assertEquals(View.VISIBLE, features.findViewById(R.id.preferencePreCallServiceWarning).getVisibility());
        Intent overlay = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        // The started intent must ask to manage the overlay permission for this app's own package,
        // given as a "package:" URI.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + features.getPackageName(), overlay.getDataString());

        // The starting value is read first, so the check holds whichever way analytics was set:
        // one tap must invert it.
        boolean analytics = Settings.isAnalyticsAllowed(features);
        ScreenHost.tap(features, R.id.switchAnalytics);
        assertEquals(!analytics, Settings.isAnalyticsAllowed(features));
        // The screen must still be open after all four switches.
        assertFalse(features.isFinishing());
    }
}
