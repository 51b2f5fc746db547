/*
 * Walks the contacts screen's three tabs against the host's server. The favourites tab must show
 * two rows and the VIP tab one. The all tab must show 50 items, then 62 after scrolling to the end
 * of the first page, with a logged request for offset 50 and length 50. Its static helpers sign in
 * and open the contacts screen, find the list of the tab currently shown, and read the name of
 * each laid-out row. Other tests reuse all three.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.fragments.ContactsFragment;
import com.galvevik.vera.ui.fragments.ContactsPagerFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 20: from the main screen's contacts tab, the favourites, the VIPs and all the directory,
 * whose second page comes when the user scrolls to the end of the first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job020BrowseContactsTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The contacts screen, opened from the main screen's tab bar. */
    static ContactsActivity openContacts(AppHost host) {
        // Signs in as a fixed user and clicks the contacts entry of the main screen. The intent
        // that click starts is then opened as the contacts activity.
        android.app.Activity main = host.signIn("alice", "2468");
        main.findViewById(R.id.layout_contact).performClick();
        Intent next = AppHost.nextScreen(main);
        return AppHost.open(ContactsActivity.class, next);
    }

    /** The list of the tab shown. */
    static RecyclerView shownList(ContactsActivity contacts) {
        // The pager fragment is found by the tag "list". The list is looked up again on each call,
        // because selecting a tab changes the pager's current fragment.
        ContactsPagerFragment pager = (ContactsPagerFragment) contacts.getSupportFragmentManager().findFragmentByTag("list");
        ContactsFragment page = pager.getCurrentFragment();
        return page.getView().findViewById(R.id.list);
    }

    /** The names on the rows the list shows. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, so rows off screen are not counted
        // and the adapter's item count can be larger.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void favouritesVipsAndAllContactsPageByPage() {
        ContactsActivity contacts = openContacts(host);
        // Polls until two rows are laid out, then checks both the names and their order.
        AppHost.waitFor("the favourites", () -> names(shownList(contacts)).size() == 2);
        assertEquals(List.of("Bj\u00f8rn Dahl", "Frank Hansen"), names(shownList(contacts)));

        TabLayout tabs = contacts.findViewById(R.id.tab_layout);
        tabs.getTabAt(ContactsPagerFragment.POS_VIP).select();
        AppHost.waitFor("the VIPs", () -> names(shownList(contacts)).equals(List.of("Camilla Eriksen")));

        tabs.getTabAt(ContactsPagerFragment.POS_ALL).select();
        // The all tab is checked by adapter item count, not by laid-out rows, since 50 items do
        // not fit on one screen.
        AppHost.waitFor("the first page", () -> shownList(contacts).getAdapter().getItemCount() == 50);
        assertEquals("Alice Berg", names(shownList(contacts)).get(0));

        RecyclerView all = shownList(contacts);
        // Position 49 is the last item of the first page. Scrolling there brings the second page:
        // 62 = 50 from the first page plus 12 from the second.
        all.smoothScrollToPosition(49);
        AppHost.waitFor("the second page", () -> all.getAdapter().getItemCount() == 62);
        // The request log must show the second page asked for from offset 50 with length 50, even
        // though only 12 more items came back.
        assertTrue(host.server.requests().stream().anyMatch(r -> r.contains("all/contacts?offset=50&length=50")));
    }
}
