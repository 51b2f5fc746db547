/*
 * Checks the one-time biometric offer after a first password login, on a device that reports it
 * can authenticate. The offer screen is opened from the intent the login started, and its Skip
 * button is pressed. The test then checks two stored settings: the offer is marked as shown, and
 * biometric login stays disallowed.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.ui.activities.BiometricActivity;
import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * Job 6: on a device with a fingerprint enrolled, the first login offers biometric login once;
 * skipping it opens the main screen and leaves biometric login off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job006BiometricOfferAfterFirstLoginTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        AppHost.grantBootPermissions();
        // The key store and the can-authenticate flag are both set before the launcher opens. This
        // way the login sees a device capable of biometric login.
        DeviceKeyStore.install();
        ((ShadowBiometricManager) Shadow.extract(ApplicationProvider.getApplicationContext().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theOfferComesOnceAndSkipLeavesItOff() {
        LoginActivity login = AppHost.openLauncher();
        AppHost.typeLogin(login, "alice", "2468");
        Intent[] next = new Intent[1];
        AppHost.waitFor("the offer", () -> (next[0] = AppHost.nextScreen(login)) != null);
        assertEquals(BiometricActivity.class.getName(), next[0].getComponent().getClassName());
        // The shown-flag is already set when the offer screen is started, before the user answers.
        // This flag is what keeps the offer from coming a second time.
        assertTrue(Settings.isBiometricOnBoardDisplayed(login));

        BiometricActivity offer = AppHost.open(BiometricActivity.class, next[0]);
        offer.findViewById(R.id.biometric_on_board_skip_button).performClick();
        assertEquals(MainActivity.class.getName(), AppHost.nextScreen(offer).getComponent().getClassName());
        // Skip starts the main screen and also finishes the offer screen, so the offer is not left
        // behind the main screen.
        assertTrue(offer.isFinishing());
        assertFalse(Settings.isBiometricAuthenticationAllowed(offer));
    }
}
