/*
 * Registers an app package that handles ACTION_SEND for any type. It then opens Bjørn Dahl's card
 * and clicks its e-mail row. The intent started must be ACTION_SEND, carrying his address as the
 * only EXTRA_EMAIL entry.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.IntentFilter;

import com.galvevik.vera.ui.activities.ContactDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 28: the e-mail button of a contact's card hands its address to the phone's mail app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job028EmailContactTest {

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
    public void theMailAppGetsTheAddress() throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        // Installed before the card is opened, so a matching handler exists when the click starts
        // the intent.
        ScreenHost.installApp("com.example.mail", send);

        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-17", "Bj\u00f8rn Dahl");
        card.findViewById(R.id.email_layout).performClick();
        Intent sent = AppHost.nextScreen(card);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // EXTRA_EMAIL holds a String array, and exactly one address is expected in it.
        assertArrayEquals(new String[]{"bjorn.dahl@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
