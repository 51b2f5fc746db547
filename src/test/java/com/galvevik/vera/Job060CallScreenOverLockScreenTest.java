package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;

import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 60 (lock screen): the call screen shows over the lock screen and turns the screen on; on a
 * locked phone, picking a party for the call asks to dismiss the keyguard and opens the picker as
 * a task of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job060CallScreenOverLockScreenTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theCallScreenWorksOverTheLockScreen() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.talkingLine(host, "+4790000060");
        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertTrue(shadowOf(screen).getTurnScreenOn());

        shadowOf(screen.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        CallHost.option(screen, R.id.button_addParty);
        Intent picker = ScreenHost.next(screen);
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue((picker.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("addParty", picker.getStringExtra("PICKABLE_ACTION"));
    }
}
