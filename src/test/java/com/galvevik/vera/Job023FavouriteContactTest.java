/*
 * Opens Eva Gran's card, clicks the favourite row, and expects the star checked at once and a PUT
 * to her directory contact answered with 200. A new contacts screen on the favourites tab must
 * then list her between the two favourites seen before. The tab helper is shared with the VIP
 * test.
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

/** Job 23: the star on a contact's card makes it a favourite, listed on the favourites tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job023FavouriteContactTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The names a tab of a new contacts screen lists. */
    static List<String> tab(int position, int count) {
        // Each call opens a new contacts screen, selects the tab at the given position and waits
        // until exactly count rows are laid out. A count larger than the rows that fit on screen
        // would never be reached.
        ContactsActivity contacts = AppHost.open(ContactsActivity.class, new android.content.Intent(App.getAppContext(), ContactsActivity.class));
        ((TabLayout) contacts.findViewById(R.id.tab_layout)).getTabAt(position).select();
        AppHost.waitFor("the tab", () -> Job020BrowseContactsTest.names(Job020BrowseContactsTest.shownList(contacts)).size() == count);
        return Job020BrowseContactsTest.names(Job020BrowseContactsTest.shownList(contacts));
    }

    @Test
    public void theStarMakesTheContactAFavourite() {
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-58", "Eva Gran");
        CheckBox star = card.findViewById(R.id.favorite_button);
        assertTrue(!star.isChecked());
        // The click goes to the whole favourite row, not to the checkbox, and the star must be
        // checked before the server answers.
        card.findViewById(R.id.favorite_layout).performClick();
        assertTrue(star.isChecked());
        // Waits for the saved change, so the favourites tab is read only after the PUT has been
        // answered with 200.
        AppHost.waitFor("the change saved", () -> host.server.requests().contains(
                "PUT /restletrouter/v2/mobile/directory/all/contacts/IUser-58 -> 200"));

        // Three names in alphabetical order, with Eva Gran between the two earlier favourites.
        assertEquals(List.of("Bj\u00f8rn Dahl", "Eva Gran", "Frank Hansen"), tab(ContactsPagerFragment.POS_FAVORITES, 3));
    }
}
