/*
 * Signs in, reaches Settings from the main screen and logs out. It then checks both sides of the
 * log-out: the app starts the login screen and finishes Settings, the server logs a logout request
 * answered with 204, the stored session is no longer logged in, and the current profile is
 * cleared. The request check and the profile check both wait, because these happen after the click
 * returns.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 8: log out from the settings screen: the platform session ends and the login screen opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job008LogOutTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheLoginScreen() {
        MainActivity main = host.signIn("alice", "2468");
        ArrayList<View> found = new ArrayList<>();
        // The Settings entry is found by its content description, matched against the Settings
        // title. get(0) takes the first match and throws if no view carries that description.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.title_activity_settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Intent toSettings = AppHost.nextScreen(main);
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        SettingsActivity settings = AppHost.open(SettingsActivity.class, toSettings);

        settings.findViewById(R.id.settings_logout).performClick();
        Intent[] next = new Intent[1];
        AppHost.waitFor("the login screen", () -> (next[0] = AppHost.nextScreen(settings)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // The entry must match the server's request log exactly: method, path and status. A logout
        // answered with any other status is not accepted.
        AppHost.waitFor("the logout request", () -> host.server.requests().contains(
                "GET /restletrouter/v2/mobile/auth/MobileLogout -> 204"));
        assertFalse(new Credentials().getSessionCredentials(ApplicationProvider.getApplicationContext()).isLogged());
        AppHost.waitFor("the profile dropped", () -> UserProfile.getCurrent() == null);
    }
}
