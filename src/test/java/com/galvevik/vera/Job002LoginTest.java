package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 2: log in with user and password from the launcher. */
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
    public void theRightPasswordOpensTheMainScreen() throws Exception {
        LoginActivity login = AppHost.open(LoginActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class));
        AppHost.screenshot(login, "login");
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("2468");
        login.findViewById(R.id.login_button).performClick();

        Intent[] next = new Intent[1];
        AppHost.waitFor("the main screen", () -> (next[0] = AppHost.nextScreen(login)) != null);
        assertNotNull(next[0].toString(), next[0].getComponent());
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
