package com.galvevik.vera.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.App;
import com.galvevik.vera.AppHost;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.CallControlUIHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Dispatcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Authentication's rules once signed in: white logins go out at most once per 10 s, and a log-off
 * tears the session down (phone controls and call UI told, activity log and profile dropped).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AuthenticationTest {

    /** The log-off events the phone side and the call UI receive. */
    public static class Seen {
        /**
         * A CopyOnWriteArrayList lets the posting thread add events while the test thread reads
         * the list inside waitFor.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(PhoneControls.EventControl e) {
            // Only the type string is kept, because the test checks for "cclogoff" and
            // "PCSLogOff".
            events.add(e.type);
        }

        @Subscribe
        public void on(CallControlUIHelper.EventCallControlUI e) {
            events.add(e.type);
        }
    }

    /**
     * Under Robolectric this is the manifest's App instance, which is cast to App to reach
     * getAuthentication().
     */
    private final Context app = ApplicationProvider.getApplicationContext();
    private final Seen seen = new Seen();
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        // Unregisters the subscriber so that events from a later test are not recorded in this
        // instance.
        EventBus.getDefault().unregister(seen);
        host.stop();
    }

    @Test
    public void whiteLoginsAreThrottledAndALogOffTearsDown() {
        host.signIn("alice", "2468");
        Authentication auth = ((App) app).getAuthentication();
        // The dispatcher of the shared OkHttp client, used to tell when no request is left in
        // flight.
        Dispatcher http = RestClient.getInstance().getOkClient().dispatcher();
        // The baseline leaves out any MobileLogin that signIn has already caused.
        long before = whiteLogins();

        // The 9 s and 10 s waits are measured from this moment, so the third call lands inside the
        // 10 s window and the fourth lands just past it.
        long sent = System.currentTimeMillis();
        auth.whiteLogin();
        auth.whiteLogin();                                      // within 10 s: not sent
        AppHost.waitFor("the white login", () -> whiteLogins() > before && http.runningCallsCount() + http.queuedCallsCount() == 0);
        assertEquals(before + 1, whiteLogins());
        // These are real-time waits, so the test takes more than 10 s of wall-clock time.
        AppHost.waitFor("9 s", () -> System.currentTimeMillis() - sent > 9_000);
        auth.whiteLogin();                                      // still within 10 s: not sent
        AppHost.waitFor("10 s", () -> System.currentTimeMillis() - sent > 10_000);
        auth.whiteLogin();
        AppHost.waitFor("the next white login", () -> whiteLogins() == before + 2 && http.runningCallsCount() + http.queuedCallsCount() == 0);
        assertEquals(before + 2, whiteLogins());

        // The sticky Log is read before logout, so that assertNotSame can show logout replaced it
        // or removed it.
        Log log = EventBus.getDefault().getStickyEvent(Log.class);
        EventBus.getDefault().register(seen);
        auth.logout();
        // The wait ends on "cclogoff" and a null profile, and "PCSLogOff" is asserted afterwards
        // with the list as the failure message.
        AppHost.waitFor("the teardown", () -> seen.events.contains("cclogoff") && UserProfile.getCurrent() == null);
        assertTrue(seen.events.toString(), seen.events.contains("PCSLogOff"));
        assertNotSame(log, EventBus.getDefault().getStickyEvent(Log.class));
        assertEquals(Authentication.State.STATE_LOGGED_OFF, auth.getState().getState());
    }

    private long whiteLogins() {
        // Only request log lines with the MobileLogin path and a 200 result are counted, so failed
        // attempts are ignored.
        return host.server.requests().stream().filter(r -> r.contains("auth/MobileLogin -> 200")).count();
    }
}
