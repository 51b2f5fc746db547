/*
 * Drives the launcher's login screen against the stubbed server: a wrong password must show the
 * login-failed dialog and start no screen, and the right password must then start MainActivity.
 * AppHost is started before each test and stopped after it.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: log in with user and password from the launcher, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job002LoginTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        AppHost.grantBootPermissions();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theRightPasswordOpensTheMainScreenAndAWrongOneShowsTheError() {
        LoginActivity login = AppHost.openLauncher();
        // With a SIM the mobile number is asked too: typed last, it enables LOG IN.
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        // The mobile number field is shown here, and LOG IN stays disabled with user and password
        // filled until that number is typed.
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_pstn).getVisibility());
        assertFalse(login.findViewById(R.id.login_button).isEnabled());
        ((EditText) login.findViewById(R.id.pstn)).setText("+4791234567");
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        login.findViewById(R.id.login_button).performClick();
        AppHost.waitFor("the login error", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        String shown = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        // Only the first line of the message is compared, since the dialog may show more text
        // after the failure string.
        assertEquals(login.getString(R.string.toast_login_failed), shown.split("\n")[0]);
        // A null next screen means the failed login started no activity.
        assertNull(AppHost.nextScreen(login));
        error.dismiss();

        ((EditText) login.findViewById(R.id.password)).setText("2468");
        // The number typed earlier stays in its field, so changing only the password keeps LOG IN
        // enabled.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        // The condition stores the intent it polls for so the check below can read it; the
        // one-element array gets round the lambda's need for effectively final captures.
        AppHost.waitFor("the main screen", () -> (next[0] = AppHost.nextScreen(login)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
