/*
 * Starts a talking call, taps add party, and follows the intent it starts into the contacts list,
 * which then shows an "Add to the call with" label. Picking the first of the two favourites opens
 * that contact's card, which shows the same label. The call button of its first number must then
 * produce an addParty request that the server answers with a 2xx status.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 32: during a call, "add party" opens the contacts to pick who to add; a number of the picked
 * contact's card adds them to the call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job032PickContactForCallTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void thePickedContactIsAddedToTheCall() throws Exception {
        // The host is started inside the test, not in a @Before method.
        host = AppHost.start();
        GroupCallControlActivity call = CallHost.talkingLine(host, "+4790000032");
        CallHost.option(call, R.id.button_addParty);
        // Opens the contacts screen with the exact intent the call screen started, so any extras
        // that put it in pick mode are kept.
        ContactsActivity contacts = AppHost.open(ContactsActivity.class, AppHost.nextScreen(call));
        assertTrue(CallHost.text(contacts, R.id.label_action).startsWith("Add to the call with"));

        RecyclerView list = Job020BrowseContactsTest.shownList(contacts);
        // Two rows are expected; the first one clicked below is Bjørn Dahl's.
        AppHost.waitFor("the favourites", () -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        Intent[] next = new Intent[1];
        AppHost.waitFor("the card", () -> (next[0] = AppHost.nextScreen(contacts)) != null);
        // Builds the card from the intent the list started and checks that it opened on the picked
        // contact.
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(next[0], "Bj\u00f8rn Dahl");
        assertTrue(CallHost.text(card, R.id.label_action).startsWith("Add to the call with"));

        ((LinearLayout) card.findViewById(R.id.phone_list)).getChildAt(0).findViewById(R.id.call_button).performClick();
        // Matches a logged request such as "POST /x/addParty?id=1 -> 200"; the "20\d" part accepts
        // any status from 200 to 209.
        AppHost.waitFor("the party added", () -> host.server.requests().stream()
                .anyMatch(r -> r.matches("POST .*/addParty.* -> 20\\d")));
    }
}
