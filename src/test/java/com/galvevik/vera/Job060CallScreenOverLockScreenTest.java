/*
 * Starts the app with a call already talking and checks, in order, the call screen's window flags,
 * the proximity-driven wake lock, the add-party picker on a locked keyguard, and the release once
 * the remote side hangs up. Sensors, wake locks and the keyguard are all Robolectric shadows, so
 * each step reads or changes shadow state that the next step depends on. The host field carries
 * the started app to the @After method.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * Job 60: the call screen shows over the lock screen and turns the screen on; on a locked phone,
 * picking a party for the call asks to dismiss the keyguard and opens the picker as a task of its
 * own. Near the ear the proximity lock blanks the screen; away from it, or when the call ends, the
 * lock is released.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job060CallScreenOverLockScreenTest {

    /**
     * Assigned inside the test, and read by stop() after it.
     */
    private AppHost host;

    /**
     * JUnit runs this after the test even when an assertion fails, so the started host is stopped
     * either way.
     */
    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theCallScreenWorksOverTheLockScreen() throws Exception {
        host = AppHost.start();
        // The activity the rest of the test drives; its shadow records the window flags the screen
        // set on itself.
        GroupCallControlActivity screen = CallHost.talkingLine(host, "+4790000060");
        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertTrue(shadowOf(screen).getTurnScreenOn());

        SensorManager sensors = screen.getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 0 is near and a reading of 5 (equal to the
        // maximum) is far; the assertions below rely on exactly these two values.
        shadowOf(proximity).setMaximumRange(5f);
        // An event sent before the screen registers its listener would reach no one, so the test
        // waits for the registration first.
        AppHost.waitFor("the proximity sensor listened to", () -> !shadowOf(sensors).getListeners().isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        // The most recent wake lock created through the shadow power manager; its tag shows that
        // the call screen made it.
        PowerManager.WakeLock blank = ShadowPowerManager.getLatestWakeLock();
        assertEquals("vera:CallControlUIHelper", shadowOf(blank).getTag());
        assertTrue(blank.isHeld());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        assertFalse(blank.isHeld());
        // The latest wake lock is fetched again rather than reusing blank, so the check passes
        // whether the screen reacquires the same lock or creates a new one.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The keyguard is locked before the tap so that the screen takes its locked-phone path
        // when it launches the picker.
        shadowOf(screen.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        CallHost.option(screen, R.id.button_addParty);
        Intent picker = ScreenHost.next(screen);
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
        // A bitwise test of the single flag, because other flags may be set alongside it.
        assertTrue((picker.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("addParty", picker.getStringExtra("PICKABLE_ACTION"));

        // The server holds only the one talking line at this point, so index 0 is that line.
        host.server.remoteHangUp(host.server.callLines().get(0));
        // Both conditions are checked together: after the hang-up the latest lock must be released
        // and no sensor listener may remain.
        AppHost.waitFor("the screen back on after the call", () -> !ShadowPowerManager.getLatestWakeLock().isHeld()
                && shadowOf(sensors).getListeners().isEmpty());
    }
}
