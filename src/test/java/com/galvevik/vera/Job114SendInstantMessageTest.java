/*
 * Types a message in the colleague's conversation and sends it, then waits for the thread to grow
 * from three to four messages. It checks the new bubble and that the field and counter are reset.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.IstraChatDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 114: a message typed in a conversation with a colleague is sent and comes back in the thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job114SendInstantMessageTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        System.clearProperty("stubs.server.seed");
    }

    @Test
    public void theSentMessageJoinsTheThread() throws Exception {
        host = Job112MessageThreadsTest.startWithPlatformMessaging();
        IstraChatDetailActivity chat = Job113ReadConversationTest.conversation(host, 1, 3);
        ((EditText) chat.findViewById(R.id.im_edit_text)).setText("On my way");
        // "On my way" is 9 characters with its spaces, so the counter shows 9 against 900.
        assertEquals("9 / 900", CallHost.text(chat, R.id.message_character_count));
        chat.findViewById(R.id.sendIM_button).performClick();

        RecyclerView bubbles = chat.findViewById(R.id.chatFragment);
        // Four is the three loaded messages plus the sent one, which counts only once it is back
        // in the thread.
        AppHost.waitFor("the message in the thread", () -> bubbles.getAdapter().getItemCount() == 4);
        AppHost.idle();
        assertEquals("On my way", Job112MessageThreadsTest.texts(bubbles, R.id.message).get(0));
        // An emptied field after sending also resets the counter to 0.
        assertEquals("", CallHost.text(chat, R.id.im_edit_text));
        assertEquals("0 / 900", CallHost.text(chat, R.id.message_character_count));
    }
}
