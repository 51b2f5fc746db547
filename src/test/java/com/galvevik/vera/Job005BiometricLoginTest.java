/*
 * Runs two logins in one test. The first is a password login that reaches the biometric offer and
 * confirms it. Then, after a log-out, a second login uses the fingerprint alone. Setup installs
 * the device key store and marks the biometric manager as able to authenticate, both before any
 * screen opens. The fingerprint half depends on the confirm step of the first half, so the two
 * halves must stay in this order.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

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
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Job 5 (with job 6's "confirm"): after the first login the user turns biometric login on; back
 * on the login screen after a log-out, the fingerprint alone logs in with the saved credentials.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job005BiometricLoginTest {

    private final Context app = ApplicationProvider.getApplicationContext();
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        AppHost.grantBootPermissions();
        DeviceKeyStore.install();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theFingerprintLogsIn() {
        LoginActivity first = AppHost.openLauncher();
        ((EditText) first.findViewById(R.id.pstn)).setText("+4791234567");     // asked for with a SIM
        AppHost.typeLogin(first, "alice", "2468");
        Intent[] next = new Intent[1];
        AppHost.waitFor("the offer", () -> (next[0] = AppHost.nextScreen(first)) != null);
        BiometricActivity offer = AppHost.open(BiometricActivity.class, next[0]);
        offer.findViewById(R.id.biometric_on_board_confirm_button).performClick();
        // The next screen is read right after the click, with no wait, so confirming must start
        // the main screen during the click itself.
        assertEquals(MainActivity.class.getName(), AppHost.nextScreen(offer).getComponent().getClassName());

        ((App) app).getAuthentication().logout();
        AppHost.idle();
        LoginActivity login = AppHost.openLauncher();
        // This empty loop relies on each call taking one started intent off the queue. It clears
        // the screens left by the log-out, so the wait below sees only the screen the fingerprint
        // opens.
        while (AppHost.nextScreen(login) != null) {
            // the screens the log-out itself sent back to the login screen
        }
        View fingerprint = login.findViewById(R.id.biometric_login_button);
        assertTrue(fingerprint.isShown());
        fingerprint.performClick();
        AppHost.idle();
        // Completes the pending prompt as a successful scan. It needs the idle above, so that the
        // prompt raised by the click has been shown first.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppHost.waitFor("the main screen", () -> (next[0] = AppHost.nextScreen(login)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
