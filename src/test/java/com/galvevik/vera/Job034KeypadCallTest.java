/*
 * Signs in with the phone app as the call route, opens the keypad from the main screen, and types
 * a leading "+" followed by digits. It checks that the field shows "+4790000034" and that the
 * phone app is asked to dial that same number.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.DialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 34: a number typed on the keypad's keys shows in its field and is called; on the mobile
 * network, the phone app dials it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job034KeypadCallTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theTypedNumberIsDialled() throws Exception {
        host = AppHost.start();
        // Chosen before sign-in, so the call goes out through the phone app.
        CallHost.phoneApp();
        Activity main = CallHost.focus(host.signIn("alice", "2468"));
        main.findViewById(R.id.layout_keypad).performClick();
        Activity dial = CallHost.focus(ScreenHost.follow(main, DialActivity.class));
        // The long press on 0 gives the leading "+" that the field assertion expects before
        // 4790000034.
        dial.findViewById(R.id.item_0).performLongClick();
        for (char digit : "4790000034".toCharArray()) {
            // Finds each key by resource name, e.g. digit '4' gives the ID of item_4.
            dial.findViewById(dial.getResources().getIdentifier("item_" + digit, "id", dial.getPackageName())).performClick();
        }
        assertEquals("+4790000034", ((TextView) dial.findViewById(R.id.dial_field)).getText().toString());
        dial.findViewById(R.id.item_call).performClick();
        // Lets queued main-thread work run before reading the number passed to the phone app.
        AppHost.idle();
        assertEquals("+4790000034", CallHost.nativeCall());
    }
}
