package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.rest.AuthenticationException;
import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 9: the platform ends the session and the next request (the main screen's refresh on
 * return) gets a 401: the app logs out and opens the login screen. Then, signed in again, an SSL
 * pin mismatch (posted as RestClient posts it; the stand-in serves plain HTTP on 127.0.0.1, not
 * the pinned host) logs out too, with the "logged out" popup on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job009ForcedLogoutOn401AndSslPinErrorTest {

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
    public void a401AndAPinMismatchBothLeadToTheLoginScreen() throws Exception {
        host.signIn("alice", "2468");
        // the secure chat finishes connecting (key backup included) before the session is ended
        AppHost.waitFor("the secure chat", com.galvevik.vera.core.mtrx.MtrxControl::isReady);
        String token = new Credentials().getSessionCredentials(ApplicationProvider.getApplicationContext()).getApplicationToken();
        HttpURLConnection end = (HttpURLConnection) new URL(host.server.baseUrl()
                + "/restletrouter/v2/mobile/auth/MobileLogout").openConnection();
        end.setRequestProperty("X-application", token);
        assertEquals(204, end.getResponseCode());

        MainActivity back = AppHost.open(MainActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class));
        Intent[] next = new Intent[1];
        AppHost.waitFor("the login screen", () -> (next[0] = AppHost.nextScreen(back)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(back.isFinishing());
        assertTrue(host.server.requests().stream().anyMatch(r -> r.endsWith("-> 401")));

        MainActivity main = host.signIn("alice", "2468");
        AppHost.waitFor("the secure chat", com.galvevik.vera.core.mtrx.MtrxControl::isReady);
        EventBus.getDefault().post(new AuthenticationException(495));
        AppHost.waitFor("the login screen", () -> (next[0] = AppHost.nextScreen(main)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        LoginActivity login = AppHost.open(LoginActivity.class, next[0]);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AppHost.waitFor("the popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        String shown = ((TextView) popup.findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains(login.getString(R.string.toast_logged_out)));
        assertTrue(shown, shown.contains(login.getString(R.string.error_ssl_certificate_mismatch)));
    }
}
