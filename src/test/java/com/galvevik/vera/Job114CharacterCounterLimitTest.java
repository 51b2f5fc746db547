/*
 * Opens the colleague's conversation and types into the message field to check that the counter
 * tracks the text and that input past 900 characters is cut off.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.galvevik.vera.ui.activities.IstraChatDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The message field counts what is typed against its limit of 900 characters, and stops there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job114CharacterCounterLimitTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        System.clearProperty("stubs.server.seed");
    }

    @Test
    public void theCounterStopsAtTheLimit() throws Exception {
        host = Job112MessageThreadsTest.startWithPlatformMessaging();
        IstraChatDetailActivity chat = Job113ReadConversationTest.conversation(host, 1, 3);
        EditText field = chat.findViewById(R.id.im_edit_text);
        // The counter reads "typed / limit" and starts at 0 on an empty field.
        assertEquals("0 / 900", CallHost.text(chat, R.id.message_character_count));
        field.setText("x".repeat(899));
        assertEquals("899 / 900", CallHost.text(chat, R.id.message_character_count));
        // 899 plus the two appended characters would be 901, one over the limit; the field stops
        // at 900 and the counter shows the limit, not 901.
        field.append("yz");
        assertEquals(900, field.length());
        assertEquals("900 / 900", CallHost.text(chat, R.id.message_character_count));
    }
}
