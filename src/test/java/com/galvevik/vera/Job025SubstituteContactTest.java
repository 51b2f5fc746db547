/*
 * Opens Bjørn Dahl's card and clicks its substitute row twice. After the first click the switch
 * must be shown again and checked; after the second, shown and unchecked. Both changes are logged
 * as PUTs to contact IUser-42, not to the card's IUser-17. Both must be answered with 200.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.fragments.ContactsPagerFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 25: the substitute switch on a colleague's card makes them my substitute, and takes it back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job025SubstituteContactTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theSwitchAddsAndRemovesMySubstitute() {
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-17", "Bj\u00f8rn Dahl");
        CheckBox substitute = card.findViewById(R.id.substitute_button);
        assertTrue(!substitute.isChecked());

        card.findViewById(R.id.substitute_layout).performClick();
        // The wait needs the switch shown again as well as checked, together with any PUT to
        // IUser-42, whatever its status.
        AppHost.waitFor("the card refreshed", () -> substitute.isShown() && substitute.isChecked()
                && host.server.requests().stream().anyMatch(r -> r.startsWith("PUT /restletrouter/v2/mobile/directory/all/contacts/IUser-42")));

        card.findViewById(R.id.substitute_layout).performClick();
        // The second wait checks only the shown, unchecked switch. The count below then checks
        // both PUTs together.
        AppHost.waitFor("the card refreshed", () -> substitute.isShown() && !substitute.isChecked());
        // Exactly two 200 answers to IUser-42 are expected: one for adding the substitute and one
        // for removing it.
        assertEquals(2, host.server.requests().stream().filter(r -> r.equals("PUT /restletrouter/v2/mobile/directory/all/contacts/IUser-42 -> 200")).count());
    }
}
