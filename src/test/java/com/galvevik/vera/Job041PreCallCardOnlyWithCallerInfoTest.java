package com.galvevik.vera;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.WindowManager;

import com.galvevik.vera.core.models.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * Job 41's rule: the card needs something to tell beyond the number; a caller the platform knows
 * nothing about (its label is the number) gets the incoming-call notification instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job041PreCallCardOnlyWithCallerInfoTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void anUnknownCallerGetsTheNotificationInstead() throws Exception {
        host = AppHost.start();
        Settings.setPreCallService(App.getAppContext(), true);
        ShadowSettings.setCanDrawOverlays(true);
        CallHost.deliverPushes(host);
        CallHost.signInAndLeave(host);

        host.server.incomingCall("+4799887766");
        NotificationManager notifications = App.getAppContext().getSystemService(NotificationManager.class);
        AppHost.waitFor("the call notification", () -> shadowOf(notifications).getNotification(877) != null);
        AppHost.idle();
        assertNull(Job041PreCallCardShowsTheCallerTest.card(App.getAppContext().getSystemService(WindowManager.class)));
    }
}
