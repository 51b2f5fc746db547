/*
 * Checks the order of recovery after a RESYNC push: among requests made after the push, a
 * successful directory probe must come first and a successful MobileLogin must follow it.
 */
package com.galvevik.vera;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 147: the platform's RESYNC push makes the app probe it (RestKeepAlive) and, finding it up,
 * resume the session by a white login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job147ResyncPushLogsInAgainTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void resyncProbesThenLogsInAgain() throws Exception {
        host = AppHost.start();
        host.signIn("alice", "2468");

        // Starting at this index skips the requests from sign-in, whose own login would otherwise
        // match.
        int from = host.server.requests().size();
        Pushes.deliver(Map.of("type", "RESYNC"));
        AppHost.waitFor("the probe, then the white login", () -> {
            List<String> seen = host.server.requests();
            seen = seen.subList(from, seen.size());
            // Searching for the login only from the probe onward makes the wait fail if the login
            // came before the probe.
            int probe = seen.indexOf("GET /restletrouter/v2/mobile/directory -> 200");
            return probe >= 0 && seen.subList(probe, seen.size()).contains("POST /restletrouter/v2/mobile/auth/MobileLogin -> 200");
        });
    }
}
