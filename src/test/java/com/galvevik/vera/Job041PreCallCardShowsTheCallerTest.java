package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.utils.PreCallFloating;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Jobs 41 and 40 (its floating half): with the pre-call service on and the overlay allowed, a
 * colleague rings Alice's mobile while the app is in the background: the platform's G push brings
 * the call line, and a floating card over the other apps shows who is calling, until a tap
 * closes it. No incoming-call notification is shown instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job041PreCallCardShowsTheCallerTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** The floating card on screen, or null. */
    static PreCallFloating card(WindowManager windows) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (v instanceof PreCallFloating) return (PreCallFloating) v;
        }
        return null;
    }

    @Test
    public void theCallerShowsOnTheCardUntilTapped() throws Exception {
        host = AppHost.start();
        Settings.setPreCallService(App.getAppContext(), true);
        ShadowSettings.setCanDrawOverlays(true);
        CallHost.deliverPushes(host);
        CallHost.signInAndLeave(host);

        String line = host.server.incomingCall("+4722334123");
        WindowManager windows = App.getAppContext().getSystemService(WindowManager.class);
        AppHost.waitFor("the caller's card", () -> card(windows) != null);
        PreCallFloating card = card(windows);
        assertEquals("Camilla Eriksen", ((TextView) card.findViewById(R.id.caller_name)).getText().toString());
        assertTrue(host.server.requests().contains("GET /restletrouter/v2/mobile/callcontrol/CallLine/" + line + " -> 200"));
        assertNull(shadowOf(App.getAppContext().getSystemService(NotificationManager.class)).getNotification(877));

        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 22, 21, 0));
        AppHost.idle();
        assertNull(card(windows));
    }
}
