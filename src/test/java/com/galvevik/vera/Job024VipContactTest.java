/*
 * Opens Bjørn Dahl's card and clicks the VIP checkbox itself. It waits for the PUT to his
 * directory contact to be answered with 200. Then a new contacts screen's VIP tab must list him
 * together with Camilla Eriksen.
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

/** Job 24: the VIP switch on a contact's card lists it on the VIP tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job024VipContactTest {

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
    public void theSwitchMakesTheContactAVip() {
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-17", "Bj\u00f8rn Dahl");
        CheckBox vip = card.findViewById(R.id.vip_button);
        assertTrue(!vip.isChecked());
        // Unlike the favourite star, the click goes to the checkbox itself rather than to a
        // surrounding row.
        vip.performClick();
        AppHost.waitFor("the change saved", () -> host.server.requests().contains(
                "PUT /restletrouter/v2/mobile/directory/all/contacts/IUser-17 -> 200"));
        // The checked state is asserted only after the save, so it must still hold once the server
        // has answered.
        assertTrue(vip.isChecked());

        // Two rows, where the VIP tab held only Camilla Eriksen before; the helper waits for
        // exactly two laid-out rows.
        assertEquals(List.of("Bj\u00f8rn Dahl", "Camilla Eriksen"), Job023FavouriteContactTest.tab(ContactsPagerFragment.POS_VIP, 2));
    }
}
