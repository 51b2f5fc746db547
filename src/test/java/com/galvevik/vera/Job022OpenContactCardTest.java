/*
 * Provides the card helpers the other card tests use. One opens an intent as the card activity and
 * waits until the name field shows an expected name. Another signs in and builds that intent from
 * a directory contact id. A third reads the number of each phone row. The test taps the first
 * favourite on the contacts screen, catches the intent that tap starts, and checks Bjørn Dahl's
 * three numbers, his checked star and his visible favourite, e-mail and substitute rows.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.ContactsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 22: a tap on a contact of the list opens its card, with its numbers, e-mail and flags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job022OpenContactCardTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Opens the card the screen asked for, once the contact is on it. */
    static ContactDetailsActivity openCard(Intent next, String name) {
        ContactDetailsActivity card = AppHost.open(ContactDetailsActivity.class, next);
        // The card may fill in after it opens, so the name is polled rather than read once.
        AppHost.waitFor("the card of " + name, () -> name.equals(((TextView) card.findViewById(R.id.name)).getText().toString()));
        return card;
    }

    /** Signs in and opens a directory contact's card as the contacts screen does (its restUri). */
    static ContactDetailsActivity openCard(AppHost host, String contactId, String name) {
        host.signIn("alice", "2468");
        Intent intent = new Intent(App.getAppContext(), ContactDetailsActivity.class)
                .putExtra(ContactsActivity.CONTACT_URI_TAG, "v2/mobile/directory/all/contacts/" + contactId);
        return openCard(intent, name);
    }

    /** The numbers of the card's phone rows. */
    static List<String> numbers(ContactDetailsActivity card) {
        LinearLayout rows = card.findViewById(R.id.phone_list);
        List<String> numbers = new ArrayList<>();
        // Each child of phone_list is one row, read through its phone_number text in display
        // order.
        for (int i = 0; i < rows.getChildCount(); i++) {
            numbers.add(((TextView) rows.getChildAt(i).findViewById(R.id.phone_number)).getText().toString());
        }
        return numbers;
    }

    @Test
    public void aTapOnAFavouriteOpensItsCard() {
        ContactsActivity contacts = Job020BrowseContactsTest.openContacts(host);
        RecyclerView list = Job020BrowseContactsTest.shownList(contacts);
        // Waits for both favourites to be laid out before the first row is clicked.
        AppHost.waitFor("the favourites", () -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // The intent may be started some time after the click, so nextScreen is polled until it
        // returns one.
        AppHost.waitFor("the card", () -> (next[0] = AppHost.nextScreen(contacts)) != null);

        ContactDetailsActivity card = openCard(next[0], "Bj\u00f8rn Dahl");
        // Compared as a list, so the three numbers must appear in this row order.
        assertEquals(List.of("4117", "+4722334117", "+4791117017"), numbers(card));
        assertTrue(((CheckBox) card.findViewById(R.id.favorite_button)).isChecked());
        assertEquals(View.VISIBLE, card.findViewById(R.id.favorite_layout).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.email_layout).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.substitute_layout).getVisibility());
    }
}
