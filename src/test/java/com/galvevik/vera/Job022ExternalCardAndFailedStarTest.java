/*
 * Opens contact cards directly from intent extras, without going through the contacts screen. A
 * CONTACT_URI of the form EXTERNAL_CONTACT/number gives a card with only that number, an invisible
 * favourite row, and gone substitute, im and import rows. When the phone's contacts hold the
 * number, the card shows the phone entry's name instead. A contact parsed from JSON, whose restUri
 * the server answers with 404, has its star checked at the click and unchecked after the refusal.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;

import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.google.gson.Gson;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The contact card's rules: a number outside the directory (as the call log opens it) gets a card
 * of its own, or the phone's contact when the phone knows the number; a star the server refuses is
 * taken back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job022ExternalCardAndFailedStarTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Wraps the extra in an intent to the card activity and waits, through the shared openCard
     * helper, until the card shows the given name.
     */
    private static ContactDetailsActivity card(String extraName, java.io.Serializable extra, String name) {
        Intent intent = new Intent(App.getAppContext(), ContactDetailsActivity.class);
        // The cast is needed: the parameter's static type is Serializable, so without it Java
        // would pick putExtra(String, Serializable) even for a String. Any other value goes in as
        // Serializable.
        if (extra instanceof String) intent.putExtra(extraName, (String) extra);
        else intent.putExtra(extraName, extra);
        return Job022OpenContactCardTest.openCard(intent, name);
    }

    @Test
    public void externalNumbersGetACardAndARefusedStarIsTakenBack() {
        // The phone knows +4791234001 as Ola Nordmann, and no phone entry has the other number.
        PhoneBook.install().add("8", "Ola Nordmann", null).phone("+4791234001", Phone.TYPE_MOBILE);
        host.signIn("alice", "2468");

        ContactDetailsActivity unknown = card("CONTACT_URI", "EXTERNAL_CONTACT/+4722998877", "+4722998877");
        assertEquals(List.of("+4722998877"), Job022OpenContactCardTest.numbers(unknown));
        // The favourite row is INVISIBLE, so it keeps its space, while the other three rows are
        // GONE.
        assertEquals(View.INVISIBLE, unknown.findViewById(R.id.favorite_layout).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.substitute_layout).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.im_layout).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.import_layout).getVisibility());

        // The expected name is the phone entry's name, so the wait inside openCard passes only if
        // the number was matched to that entry.
        ContactDetailsActivity known = card("CONTACT_URI", "EXTERNAL_CONTACT/+4791234001", "Ola Nordmann");
        assertEquals(List.of("+4791234001"), Job022OpenContactCardTest.numbers(known));

        // a colleague since removed from the directory: the server answers 404 to the star
        Contact gone = new Gson().fromJson("{\"alias\":\"IUser\",\"contactId\":\"IUser-99\",\"displayName\":\"Per Borte\","
                + "\"restUri\":\"v2/mobile/directory/all/contacts/IUser-99\"}", Contact.class);
        // The parsed Contact goes in through the helper's Serializable branch under the
        // CONTACT_DATA key.
        ContactDetailsActivity card = card(ContactDetailsActivity.CONTACT_DATA, gone, "Per Borte");
        CheckBox star = card.findViewById(R.id.favorite_button);
        card.findViewById(R.id.favorite_layout).performClick();
        // The star is checked at once after the click, before the server has answered.
        assertTrue(star.isChecked());
        // Waits for the logged PUT to the contact's restUri under /restletrouter/ with status 404.
        // Only then is the star expected to be unchecked.
        AppHost.waitFor("the refusal", () -> host.server.requests().contains(
                "PUT /restletrouter/v2/mobile/directory/all/contacts/IUser-99 -> 404"));
        AppHost.waitFor("the star taken back", () -> !star.isChecked());
        assertFalse(star.isChecked());
    }
}
