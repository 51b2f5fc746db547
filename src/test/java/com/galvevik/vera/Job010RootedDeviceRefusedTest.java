/*
 * Starts the app as a rooted device and checks three things. The launcher shows the rooted notice,
 * the app records the device as rooted, and a login attempt made by a real touch sends no request
 * to the server.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galvevik.vera.ui.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 10: on a device with a root-management app installed, the start's root check logs out and
 * the launcher shows the rooted-device notice over the login form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = Job010RootedDeviceRefusedTest.RootedDevice.class)
public class Job010RootedDeviceRefusedTest {

    /** The app started on a device where SuperSU is installed. */
    public static class RootedDevice extends HostApp {
        @Override
        public void onCreate() {
            // The package is installed before super.onCreate, so the check the app makes at start
            // already finds it.
            PackageInfo superSu = new PackageInfo();
            superSu.packageName = "eu.chainfire.supersu";
            shadowOf(getPackageManager()).installPackage(superSu);
            super.onCreate();
        }
    }

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
        AppHost.grantBootPermissions();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theLauncherShowsTheRootedNotice() {
        LoginActivity login = AppHost.openLauncher();
        assertTrue(((App) login.getApplication()).isRooted);
        assertEquals(View.VISIBLE, login.findViewById(R.id.rootedLayout).getVisibility());
        ((EditText) login.findViewById(R.id.pstn)).setText("+4791234567");     // asked for with a SIM
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("2468");
        View button = login.findViewById(R.id.login_button);
        // The touch aims at the button's centre in window coordinates. For a button whose top-left
        // is at (20, 400) and whose size is 320 by 48, x = 20 + 160 = 180 and y = 400 + 24 = 424.
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View screen = login.getWindow().getDecorView();
        // A touch dispatched at the decor view travels through the view tree as a finger would, so
        // a visible layer over the form can take it. performClick would reach the button directly.
        // The up event comes 80 ms after the down event, making it a short press.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        CallHost.settle(host);
        assertEquals(0, host.server.requests().size());
    }
}
