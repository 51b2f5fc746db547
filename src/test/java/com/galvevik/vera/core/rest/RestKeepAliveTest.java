package com.galvevik.vera.core.rest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvevik.vera.App;
import com.galvevik.vera.AppHost;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Server;

/**
 * The keep-alive's 401/403 rule: the platform goes away and comes back on the same address
 * without the session (a restart); the probe is answered 401, so the user is logged out and the
 * probing ends instead of going on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RestKeepAliveTest {

    private AppHost host;
    private Server restarted;

    @After
    public void stop() {
        if (restarted != null) {
            restarted.stop();
        }
    }

    @Test
    public void aProbeAnswered401LogsOutAndStopsProbing() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        int port = host.server.port();

        host.stop();
        AppHost.open(MainActivity.class, new Intent(main, MainActivity.class));
        AppHost.waitFor("the probing", () -> !RestKeepAlive.isServerOnline());
        restarted = Server.start(port, null);

        AppHost.waitFor("the logout", () -> !new Credentials().getSessionCredentials(App.getAppContext()).isLogged());
        assertTrue(restarted.requests().contains("GET /restletrouter/v2/mobile/directory -> 401"));
        AppHost.waitFor("the probing ended", RestKeepAlive::isServerOnline);
        assertFalse(restarted.requests().stream().anyMatch(r -> r.contains("MobileLogin")));
    }
}
