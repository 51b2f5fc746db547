/*
 * Fills the phone's contacts with two entries and runs the cache job. It then opens the contacts
 * screen and types "Dahl" into the search field. The search list must reach five items: four
 * directory matches followed by the phone's Kari Dahl. Ola Nordmann has no match and is not
 * listed. The search helper is reused by the import tests.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.ContactsActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 21: a search typed on the contacts screen lists the directory's matches, then the phone's
 * contacts whose name starts with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job021SearchDirectoryAndPhoneTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Types the text in the search field of the contacts screen and gives the search list. */
    static RecyclerView search(ContactsActivity contacts, String text) {
        EditText field = contacts.findViewById(R.id.search_field);
        // Focus is requested before the text is set, the way a user taps the field before typing.
        field.requestFocus();
        field.setText(text);
        // The list comes from the search fragment's view, not from the tab pager.
        return contacts.getSearchContactsFragment().getView().findViewById(R.id.list);
    }

    @Test
    public void theDirectoryMatchesThenThePhoneContacts() {
        PhoneBook book = PhoneBook.install();
        book.add("7", "Kari Dahl", "kari@home.example").phone("+4791234000", Phone.TYPE_MOBILE);
        book.add("8", "Ola Nordmann", null).phone("+4791234001", Phone.TYPE_MOBILE);
        // The cache job runs before the contacts screen opens, so the phone entries are in place
        // when the search is typed.
        PhoneBook.runCacheJob();
        ContactsActivity contacts = Job020BrowseContactsTest.openContacts(host);

        RecyclerView list = search(contacts, "Dahl");
        // Waits on the adapter count of 5, then idles once more so that all five rows are laid out
        // before their names are read.
        AppHost.waitFor("directory and phone results", () -> list.getAdapter().getItemCount() == 5);
        AppHost.idle();
        // Order counts: the four directory matches, including the "Dahlen" names that begin with
        // "Dahl", come before the phone's contact.
        assertEquals(List.of("Bj\u00f8rn Dahl", "Einar Dahlen", "Heidi Dahlen", "Mona Dahlen", "Kari Dahl"),
                Job020BrowseContactsTest.names(list));
    }
}
