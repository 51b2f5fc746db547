package com.galvevik.vera;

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
        try {
            String user = System.getProperty("user");
            File png;
            if (user == null || user.isEmpty()) {
                png = AppHost.screenshot(AppHost.openLauncher(), "login");
            } else {
                png = AppHost.screenshot(host.signIn(user, System.getProperty("password", "")), "main");
            }
            System.out.println("Screen saved: " + png.getAbsolutePath());
        } finally {
            host.stop();
        }
    }
}
