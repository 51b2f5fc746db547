/*
 * Signs in and checks the main screen's tiles against the profile the test server returns: the
 * caller id and its label, the name, the status text, the availability, and the visible ACD group
 * label.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 12: after login the main screen fills its tiles from the profile (name, status, caller id, ACD). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job012MainScreenDashboardTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theTilesShowMyProfile() throws Exception {
        host = AppHost.start();
        MainActivity main = host.signIn("alice", "2468");
        // Only the caller id tile is waited on. The other tiles are read after it has filled in.
        AppHost.waitFor("the caller id tile", () -> text(main, R.id.phone_number).equals("+47 22 33 41 00"));

        assertEquals("My direct line", text(main, R.id.phone_username));
        assertEquals("Alice Berg", text(main, R.id.main_profile_name));
        assertEquals(main.getString(R.string.label_add_additional_text), text(main, R.id.status_message_text));
        assertEquals(main.getString(R.string.label_caller_id), text(main, R.id.label_callerIdFragment));
        assertEquals(View.VISIBLE, main.findViewById(R.id.label_acdGroupFragment).getVisibility());
        assertEquals(main.getString(R.string.text_presenceState_AVAILABLE), text(main, R.id.current_availability_text));
    }

    /**
     * String.valueOf turns the view's CharSequence into a String, and gives "null" instead of
     * throwing when there is no text. The cast throws ClassCastException if the id is not a
     * TextView.
     */
    static String text(android.app.Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }
}
