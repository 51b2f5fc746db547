/*
 * Checks the display-name order setting. The first-name-first radio must start checked. A tap on
 * the other radio must turn the profile's displayFirstNameFirst flag false, update the current
 * label and leave a PUT with 204 to the user's config in the server log. A tap back must undo each
 * of these.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.SettingsAccountActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 100: Settings > Account > display name: "last name first", then back, each stored on the platform. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job100DisplayNameOrderTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void lastNameFirstAndBackAreStored() throws Exception {
        host = AppHost.start();
        SettingsAccountActivity account = ScreenHost.openAccountSettings(host);
        // The default is asserted before any tap, so the first tap is a real switch.
        assertTrue(((RadioButton) account.findViewById(R.id.radio_button_firstname_lastname)).isChecked());
        ((View) account.findViewById(R.id.expand_display_name).getParent()).performClick();

        ScreenHost.tap(account, R.id.radio_button_lastname_firstname);
        // Waited for rather than asserted, because the profile shows the new order only some time
        // after the tap.
        AppHost.waitFor("the profile with last name first", () -> !UserProfile.getCurrent().user.displayFirstNameFirst);
        assertEquals(account.getString(R.string.settings_account_display_name_lastname_firstname),
                Job012MainScreenDashboardTest.text(account, R.id.display_name_current_label));
        // A 204 PUT to the user's config shows the first choice reached the platform.
        assertTrue(host.server.requests().stream().anyMatch(r -> r.startsWith("PUT /restletrouter/v2/mobile/config/IUser/42 -> 204")));

        // back to first name first in the same visit: the platform stores it and the profile read back has it
        ScreenHost.tap(account, R.id.radio_button_firstname_lastname);
        AppHost.waitFor("the profile with first name first", () -> UserProfile.getCurrent().user.displayFirstNameFirst);
        // Exactly two matching PUTs, one per tap. A second tap that sent nothing, or sent twice,
        // fails here.
        assertEquals(2, host.server.requests().stream().filter(r -> r.startsWith("PUT /restletrouter/v2/mobile/config/IUser/42 -> 204")).count());
        assertEquals(account.getString(R.string.settings_account_display_name_firstname_lastname),
                Job012MainScreenDashboardTest.text(account, R.id.display_name_current_label));
    }
}
