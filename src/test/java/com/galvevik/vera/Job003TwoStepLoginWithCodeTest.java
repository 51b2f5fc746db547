/*
 * Drives a two-step login through the launcher: the username and password first, then the SMS code
 * the test server recorded, and checks that the app then starts the main screen. The code step is
 * checked before it is filled in: its container must be visible, the one-step container gone, and
 * the welcome text switched to the two-step prompt.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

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

/** Job 3: a two-step account logs in with its password, then with the code the platform sends by SMS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job003TwoStepLoginWithCodeTest {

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
    public void theSmsCodeCompletesTheLogin() {
        LoginActivity login = AppHost.openLauncher();
        AppHost.typeLogin(login, "alice.sms", "2468");
        View codeStep = login.findViewById(R.id.two_step_login_container);
        // This waits for the code step instead of checking it at once, because the step becomes
        // visible only after the password step has been handled.
        AppHost.waitFor("the code field", () -> codeStep.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.one_step_login_container).getVisibility());
        assertEquals(login.getString(R.string.text_2_step_InputField_login),
                ((TextView) login.findViewById(R.id.welcome_text)).getText().toString());

        ((EditText) login.findViewById(R.id.pin_code)).setText(host.server.lastSmsCode());
        login.findViewById(R.id.login_button).performClick();
        // A one-element array is used because a lambda may only capture effectively final locals.
        // The condition stores the intent it found, so the assertion below can read it.
        Intent[] next = new Intent[1];
        AppHost.waitFor("the main screen", () -> (next[0] = AppHost.nextScreen(login)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
