/*
 * Opens Bjørn Dahl's contact card, clicks the SMS button on its third phone row, and checks the
 * screen the card starts next. That screen must be a SENDTO intent on "smsto:" followed by the
 * number of that row.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;

import com.galvevik.vera.ui.activities.ContactDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 29: the SMS button of a number on a contact's card opens the messaging app on that number. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job029SmsToContactTest {

    /**
     * Created anew for each test by start() and released by stop().
     */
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
    public void theMessagingAppOpensOnTheNumber() {
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-17", "Bj\u00f8rn Dahl");
        LinearLayout rows = card.findViewById(R.id.phone_list);
        // The third row (index 2) is the one expected to carry +4791117017, so reordering the
        // card's numbers changes which number this checks.
        rows.getChildAt(2).findViewById(R.id.sms_button).performClick();
        // The intent the card started as a result of the click.
        Intent sms = AppHost.nextScreen(card);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+4791117017", sms.getDataString());
    }
}
