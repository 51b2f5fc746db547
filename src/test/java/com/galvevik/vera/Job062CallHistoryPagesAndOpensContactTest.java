/*
 * Seeds the fake server with 55 missed calls, signs in and opens the history from the calls tab.
 * The test checks that the list grows from a first page of 50 to 61 after a scroll, and that the
 * second fetch asks for offset=50. It then brings the oldest rows on screen and checks two rows:
 * one for a bare external number and one for a known contact. Each opens a screen with its own
 * CONTACT_URI, and the contact card then loads the name. row() scans only the child views that are
 * attached, so callers scroll and wait until the rows they want are bound.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 62 and 63: the calls tab of the bottom bar shows the call history a page of 50 at a time,
 * the next page coming as the user scrolls down; a row opens the contact behind it, or the
 * number of an external caller without one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job062CallHistoryPagesAndOpensContactTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theHistoryPagesOnScrollAndARowOpensItsContact() throws Exception {
        host = AppHost.start();
        for (int i = 0; i < 55; i++) {                              // 55 calls missed today, 61 in all
            // The numbers run from +4790001000 for i = 0 to +4790001054 for i = 54, so each seeded
            // call has a distinct caller.
            host.server.remoteHangUp(host.server.incomingCall("+479000" + (1000 + i)));
        }
        MainActivity main = host.signIn("alice", "2468");
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);       // the window gains focus
        main.findViewById(R.id.layout_calls).performClick();
        // The intent is read before the screen is opened, so the target class can be asserted
        // first.
        Intent next = AppHost.nextScreen(main);
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
        HistoryActivity history = AppHost.open(HistoryActivity.class, next);
        RecyclerView rows = history.findViewById(R.id.list);
        AppHost.waitFor("the first page", () -> rows.getAdapter().getItemCount() == 50);

        // A delta far larger than the list reaches its end, and that end triggers the next page:
        // 50 rows already loaded plus the 11 remaining gives 61.
        rows.scrollBy(0, 100000);
        AppHost.waitFor("the second page", () -> rows.getAdapter().getItemCount() == 61);
        assertTrue(host.server.requests().stream().anyMatch(r -> r.contains("CallHistory?") && r.contains("offset=50")));

        // Position 60 is the last index of the 61 rows, which brings the oldest calls into the
        // attached children that row() scans.
        rows.scrollToPosition(60);
        AppHost.waitFor("the oldest rows", () -> row(rows, "Camilla Eriksen") != null && row(rows, "+4733445566") != null);
        row(rows, "+4733445566").findViewById(R.id.item_layout).performClick();
        // A caller with no contact gets a URI made of the EXTERNAL_CONTACT prefix and the number
        // itself.
        assertEquals("EXTERNAL_CONTACT/+4733445566", AppHost.nextScreen(history).getStringExtra("CONTACT_URI"));
        View camilla = row(rows, "Camilla Eriksen");
        assertEquals(history.getString(R.string.missed_call), ((TextView) camilla.findViewById(R.id.call_status)).getText().toString());
        camilla.findViewById(R.id.item_layout).performClick();
        Intent contact = AppHost.nextScreen(history);
        // A known contact gets a directory path instead of the number.
        assertEquals("v2/mobile/directory/all/contacts/IUser-23", contact.getStringExtra("CONTACT_URI"));
        ContactDetailsActivity card = AppHost.open(ContactDetailsActivity.class, contact);
        TextView name = card.findViewById(R.id.name);
        // The card fills in the name after its load, so the test waits rather than asserting at
        // once.
        AppHost.waitFor("the contact card", () -> "Camilla Eriksen".contentEquals(name.getText()));
    }

    /** The row on screen whose name reads so, or null. */
    static View row(RecyclerView rows, String name) {
        // The loop walks attached children, not adapter items, and returns the first child whose
        // name matches; contentEquals compares the CharSequence text without converting it. Each
        // child must hold a TextView with the id name.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) return row;
        }
        // Null means no attached row has that name, either because none exists or because it is
        // scrolled off screen.
        return null;
    }
}
