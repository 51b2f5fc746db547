/*
 * Opens the SMS thread from the chat tab and checks that its conversation offers no in-app text
 * field. Instead it shows an SMS bar whose first child hands the reply to the phone's messaging
 * app through an ACTION_SENDTO intent.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.galvevik.vera.ui.activities.IstraChatDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 115: an SMS-only thread is answered through the phone's messaging app, on the caller's number. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job115ReplyToSmsThreadTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        System.clearProperty("stubs.server.seed");
    }

    @Test
    public void theMessagingAppOpensOnTheCallersNumber() throws Exception {
        host = Job112MessageThreadsTest.startWithPlatformMessaging();
        // Row 0 is the SMS thread, listed first, with two messages.
        IstraChatDetailActivity chat = Job113ReadConversationTest.conversation(host, 0, 2);
        assertEquals(View.GONE, chat.findViewById(R.id.im_input_layout).getVisibility());
        ViewGroup sms = chat.findViewById(R.id.sms_input_layout);
        assertEquals(View.VISIBLE, sms.getVisibility());
        // The first child of the SMS bar is the control that starts the reply.
        sms.getChildAt(0).performClick();
        Intent reply = AppHost.nextScreen(chat);
        assertEquals(Intent.ACTION_SENDTO, reply.getAction());
        // The number comes from the thread itself, in the smsto: scheme, so the messaging app
        // opens already addressed.
        assertEquals("smsto:+4790011223", reply.getDataString());
    }
}
