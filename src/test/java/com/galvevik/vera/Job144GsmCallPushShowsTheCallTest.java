package com.galvevik.vera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 144: a caller rings the user's mobile line through the platform, which pushes G (callID,
 * direction I); the app fetches that call line and shows the ongoing-call notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job144GsmCallPushShowsTheCallTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aGsmCallPushShowsTheCallNotification() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        host.signIn("alice", "2468");

        String line = host.server.incomingCall("+4790011223");
        NotificationManager notifications = App.getAppContext().getSystemService(NotificationManager.class);
        AppHost.waitFor("the call notification", () -> shadowOf(notifications).getNotification(877) != null);
        assertTrue(host.server.requests().contains("GET /restletrouter/v2/mobile/callcontrol/CallLine/" + line + " -> 200"));
    }
}
