package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.Credentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 1: once signed in, the network coming back and a SIM change each renew the session silently
 * (a white login with the session token, which the platform answers with a new one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job001SilentReloginOnNetworkReturnAndSimChangeTest {

    private AppHost host;
    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void networkReturnAndSimChangeRenewTheSession() {
        host.signIn("alice", "2468");
        String first = token();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor("the white login on network return", () -> !first.equals(token()));
        String second = token();
        assertEquals(1, whiteLogins());

        // white logins go out at most once per 10 s (of the device's real clock)
        long sent = System.currentTimeMillis();
        AppHost.waitFor("10 s", () -> System.currentTimeMillis() - sent > 10_000);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        AppHost.waitFor("the white login on SIM change", () -> !second.equals(token()));
        assertEquals(2, whiteLogins());
    }

    private String token() {
        return String.valueOf(new Credentials().getSessionCredentials(app).getApplicationToken());
    }

    /** MobileLogin requests after the user's own one. */
    private long whiteLogins() {
        return host.server.requests().stream().filter(r -> r.contains("auth/MobileLogin -> 200")).count() - 1;
    }
}
