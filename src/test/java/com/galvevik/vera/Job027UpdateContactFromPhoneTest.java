/*
 * Imports Siri Lund the way the import test does, then adds a work number to her phone entry. Her
 * card, found again by search, must show the sync row. A click on that row must bring the card to
 * two numbers: the first mobile number, then the new work number.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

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

/** Job 27: an imported contact whose phone entry has changed is updated from its card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job027UpdateContactFromPhoneTest {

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
    public void aNewNumberOnThePhoneReachesTheDirectory() {
        PhoneBook.Entry siri = Job026ImportPhoneContactTest.importSiri(host, PhoneBook.install());
        // The entry returned by the import helper is changed after the import, so the phone and
        // the directory now differ.
        siri.phone("+4722001122", Phone.TYPE_WORK);

        // A new contacts screen is opened, so the card is built after the phone change.
        ContactsActivity contacts = AppHost.open(ContactsActivity.class, new Intent(App.getAppContext(), ContactsActivity.class));
        ContactDetailsActivity card = Job026ImportPhoneContactTest.searchAndOpen(contacts);
        assertEquals(View.VISIBLE, card.findViewById(R.id.sync_layout).getVisibility());
        card.findViewById(R.id.sync_layout).performClick();
        // Waits for two rows, then checks their order.
        AppHost.waitFor("the updated card", () -> Job022OpenContactCardTest.numbers(card).size() == 2);
        assertEquals(List.of("+4791234000", "+4722001122"), Job022OpenContactCardTest.numbers(card));
    }
}
