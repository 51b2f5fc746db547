/*
 * Puts Siri Lund with a red photo on the phone, finds her by searching "Siri", opens her card and
 * clicks its import row. The import must post the contact to the directory, post the photo to an
 * avatar path with a UC- id, and turn the card into one with a shown profile image and no import
 * row. The test then downloads the uploaded photo as PNG and checks that its centre pixel is red.
 * A second search must give one row whose card has her single number, no import or sync row, and a
 * GET of her UC- contact. The import steps are reused by the update test.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.ContactDetailsActivity;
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
 * Job 26: a phone contact found by a search is imported from its card into my directory, with its
 * photo, which the platform then serves as the phone's picture; the search then lists it once, as
 * a directory contact.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job026ImportPhoneContactTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Searches "Siri" on a contacts screen and opens the card of the one row found. */
    static ContactDetailsActivity searchAndOpen(ContactsActivity contacts) {
        RecyclerView list = Job021SearchDirectoryAndPhoneTest.search(contacts, "Siri");
        // The wait is on laid-out rows, and exactly one must appear before the first row is
        // clicked, both before and after the import.
        AppHost.waitFor("one result", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent[] next = new Intent[1];
        AppHost.waitFor("the card", () -> (next[0] = AppHost.nextScreen(contacts)) != null);
        return Job022OpenContactCardTest.openCard(next[0], "Siri Lund");
    }

    /** The phone has Siri Lund with a photo; she is imported from her card. */
    static PhoneBook.Entry importSiri(AppHost host, PhoneBook book) {
        // The returned entry lets a caller change the phone's data after the import.
        PhoneBook.Entry siri = book.add("9", "Siri Lund", "siri@home.example").phone("+4791234000", Phone.TYPE_MOBILE);
        // A solid red photo, so that any sampled pixel can be checked after the round trip through
        // the server.
        book.photo(siri, Color.RED);
        PhoneBook.runCacheJob();
        ContactDetailsActivity card = searchAndOpen(Job020BrowseContactsTest.openContacts(host));
        assertEquals(View.VISIBLE, card.findViewById(R.id.import_layout).getVisibility());
        card.findViewById(R.id.import_layout).performClick();
        // The avatar upload is matched by a regex: any UC- id made of digits, answered with 200.
        AppHost.waitFor("the photo uploaded", () -> host.server.requests().stream()
                .anyMatch(r -> r.matches("POST /restletrouter/FilesService/avatar/UC-\\d+ -> 200")));
        // Checked only after the photo wait, so the contact's POST must already be logged by the
        // time the avatar upload is.
        assertTrue(host.server.requests().contains("POST /restletrouter/v2/mobile/directory/all/contacts -> 200"));
        // The imported card counts as done once its profile image is shown.
        AppHost.waitFor("the imported card", () -> card.findViewById(R.id.profile_image).isShown());
        assertEquals(View.GONE, card.findViewById(R.id.import_layout).getVisibility());
        return siri;
    }

    @Test
    public void aPhoneContactIsImportedWithItsPhoto() throws Exception {
        importSiri(host, PhoneBook.install());
        // Takes the first logged avatar upload. Each log line has the form "METHOD path ->
        // status".
        String upload = host.server.requests().stream().filter(r -> r.startsWith("POST /restletrouter/FilesService/avatar/UC-")).findFirst().get();
        // substring(5, ...) drops "POST " (five characters) and the status part, leaving only the
        // path. For example, "POST /restletrouter/FilesService/avatar/UC-1 -> 200" gives
        // "/restletrouter/FilesService/avatar/UC-1", and ".png" is appended to fetch the image.
        Bitmap photo = Job096ChangeMyPhotoTest.download(host.server.baseUrl() + upload.substring(5, upload.indexOf(" -> ")) + ".png");
        // The pixel is sampled at half the width and half the height.
        assertEquals(Color.RED, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));

        // A new contacts screen, so the search runs again after the import.
        ContactsActivity again = AppHost.open(ContactsActivity.class, new Intent(App.getAppContext(), ContactsActivity.class));
        ContactDetailsActivity card = searchAndOpen(again);
        assertEquals(List.of("+4791234000"), Job022OpenContactCardTest.numbers(card));
        assertEquals(View.GONE, card.findViewById(R.id.import_layout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.sync_layout).getVisibility());
        // The card must have been filled from a GET of the UC- contact, allowing any query after
        // the id.
        assertTrue(host.server.requests().stream().anyMatch(r -> r.matches("GET /restletrouter/v2/mobile/directory/all/contacts/UC-\\d+.* -> 200")));
    }
}
