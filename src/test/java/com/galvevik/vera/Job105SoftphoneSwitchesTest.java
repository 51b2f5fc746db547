/*
 * Opens softphone settings and makes sure the Wi-Fi softphone preference ends up switched on,
 * toggling it once or twice depending on its starting value. The battery-optimisation popup must
 * then appear, and its OK button must start the system's battery optimisation settings, seen as
 * the next activity the application started.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsSoftphoneActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 105: Settings > Softphone: switching the softphone over Wi-Fi is kept on the phone and asks
 * to lift the battery optimisation, whose OK opens the system's battery settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job105SoftphoneSwitchesTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void softphoneOverWifiAsksForTheBatteryExemption() throws Exception {
        host = AppHost.start();
        SettingsActivity settings = ScreenHost.openSettings(host.signIn("alice", "2468"));
        ScreenHost.tap(settings, R.id.settings_softphone);
        SettingsSoftphoneActivity softphone = ScreenHost.follow(settings, SettingsSoftphoneActivity.class);
        // The starting value is read from the phone's settings so the taps below work from either
        // start.
        boolean before = Settings.isPreferedSoftphoneOnWifi(softphone);

        ScreenHost.tap(softphone, R.id.switchSoftphoneWifi);
        // The first tap must flip the stored preference at once, without any platform round trip.
        assertEquals(!before, Settings.isPreferedSoftphoneOnWifi(softphone));
        // If it started on, the first tap turned it off and a second tap turns it back on; the
        // popup is expected after switching on.
        if (before) {
            ScreenHost.tap(softphone, R.id.switchSoftphoneWifi);
        }
        String explanation = softphone.getString(R.string.permission_batterySaver_explanation);
        // Polled by the popup's text, since it may show up some time after the tap.
        AppHost.waitFor("the battery popup", () -> explanation.equals(ScreenHost.popupOnScreen()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Application app = ApplicationProvider.getApplicationContext();
        // A one-element array carries the intent out of the lambda, which can capture only
        // effectively final locals. The condition both stores the intent and tests it.
        Intent[] opened = new Intent[1];
        AppHost.waitFor("the battery settings", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        // OK must open the system's list of battery optimisation exemptions, not an app-specific
        // request.
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened[0].getAction());
    }
}
