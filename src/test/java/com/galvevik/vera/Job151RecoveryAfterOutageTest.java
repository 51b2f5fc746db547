package com.galvevik.vera;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvevik.vera.core.rest.RestKeepAlive;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 151: the platform goes down while the user comes back to the main screen; its refresh fails
 * with 503 and RestKeepAlive probes the platform (GET directory) 3 s later, then 3 s after that
 * failed first probe; the platform is back, the second probe succeeds and the session is resumed
 * by a white login 15 s after it (later probes wait 15 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job151RecoveryAfterOutageTest {

    private static final String PROBE = "GET /restletrouter/v2/mobile/directory -> ";

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theProbeFindsThePlatformBackAndTheSessionIsResumed() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");

        host.server.setDown(true);
        long start = System.currentTimeMillis();
        AppHost.open(MainActivity.class, new Intent(main, MainActivity.class));
        AppHost.waitFor("the probing", () -> !RestKeepAlive.isServerOnline());

        long failed = when(PROBE + "503");
        assertTrue(failed - start >= 2900);
        host.server.setDown(false);
        long back = when(PROBE + "200");
        assertTrue("3 s after the failed first probe", back - failed >= 2000 && back - failed < 12000);
        AppHost.waitFor("the probing stopped", RestKeepAlive::isServerOnline);
        long login = when("POST /restletrouter/v2/mobile/auth/MobileLogin -> 200", PROBE + "200");
        assertTrue("white login 15 s after a later probe", login - back >= 13000);
    }

    /** When the request (after the one given, if any) reaches the platform. */
    private long when(String request, String... after) {
        AppHost.waitFor(request, () -> {
            java.util.List<String> seen = host.server.requests();
            int from = after.length == 0 ? 0 : seen.lastIndexOf(after[0]);
            return from >= 0 && seen.subList(from, seen.size()).contains(request);
        });
        return System.currentTimeMillis();
    }
}
