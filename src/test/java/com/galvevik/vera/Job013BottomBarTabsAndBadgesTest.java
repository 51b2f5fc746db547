/*
 * Signs in and waits for the unread badge on the Calls tab. It then taps each tab and checks which
 * screen that tab starts, and a tap on Home must start nothing.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.activities.DialActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 13: the bottom bar of the main screen opens Contacts, Calls, Chat (Matrix for this user) and
 * Keypad; the Calls tab carries a badge while voicemails are unread; Home does nothing on Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job013BottomBarTabsAndBadgesTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theTabsOpenTheirScreensAndCallsShowsTheUnreadBadge() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        // Reports the window as focused, as it would be on a device, before the badge wait.
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        AppHost.waitFor("the calls badge", () -> main.findViewById(R.id.calls_notification).getVisibility() == View.VISIBLE);

        ScreenHost.tap(main, R.id.layout_home);
        assertEquals(null, AppHost.nextScreen(main));
        // These are parallel arrays: tabs[i] must start screens[i]. For example, i = 1 is Calls,
        // which opens HistoryActivity. Keep both arrays in the same order and length.
        int[] tabs = {R.id.layout_contact, R.id.layout_calls, R.id.layout_chat, R.id.layout_keypad};
        Class<?>[] screens = {ContactsActivity.class, HistoryActivity.class, MtrxMainActivity.class, DialActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            ScreenHost.tap(main, tabs[i]);
            // Each tap comes from the same main screen. The started activity is never opened, so
            // main stays in front for the next tap.
            assertEquals(screens[i].getName(), ScreenHost.next(main).getComponent().getClassName());
        }
    }
}
