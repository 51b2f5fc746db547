package com.galvevik.vera;

import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): under Robolectric, App starts from the manifest, the platform stand-in
 * (stubs/server) starts on 127.0.0.1 and its address becomes the app's domain setting, the
 * launcher opens, and a PNG of the screen goes to target/screens/.
 * With -Duser=NAME -Dpassword=PWD the user logs in and the main screen is shown instead.
 * Not a test of its own: `mvn -B test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        AppHost.grantBootPermissions();
        try {
            LoginActivity login = AppHost.open(LoginActivity.class,
                    new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class));
            String user = System.getProperty("user");
            File png;
            if (user == null || user.isEmpty()) {
                png = AppHost.screenshot(login, "login");
            } else {
                ((EditText) login.findViewById(R.id.username)).setText(user);
                ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                login.findViewById(R.id.login_button).performClick();
                Intent[] next = new Intent[1];
                AppHost.waitFor("the next screen", () -> (next[0] = AppHost.nextScreen(login)) != null);
                MainActivity main = AppHost.open(MainActivity.class, next[0]);
                AppHost.waitFor("the profile", () -> com.galvevik.vera.core.models.UserProfile.getCurrent() != null);
                AppHost.idle();
                png = AppHost.screenshot(main, "main");
            }
            System.out.println("Screen saved: " + png.getAbsolutePath());
        } finally {
            host.stop();
        }
    }
}
