/*
 * Opens a message thread from the chat tab and checks the conversation screen: its title label,
 * which bubbles show as the colleague's, and which show as alice's own. conversation() is shared
 * by later tests: it chains the thread helpers of Job112MessageThreadsTest and returns once the
 * expected number of messages has loaded.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.IstraChatDetailActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 113: a tap on a thread opens the conversation, titled with the colleague, with its messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job113ReadConversationTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        // The seed property set by startWithPlatformMessaging is cleared so it does not carry into
        // the next test.
        System.clearProperty("stubs.server.seed");
    }

    /** Opens a thread of the chat tab and waits for its messages. */
    static IstraChatDetailActivity conversation(AppHost host, int row, int messages) {
        IstraChatDetailActivity chat = Job112MessageThreadsTest.openThread(Job112MessageThreadsTest.openThreads(host), row);
        RecyclerView bubbles = chat.findViewById(R.id.chatFragment);
        // The count is read from the adapter, not from the shown rows, so the wait ends on loaded
        // data; idle() then lets the rows lay out before callers read them.
        AppHost.waitFor("the messages", () -> bubbles.getAdapter().getItemCount() == messages);
        AppHost.idle();
        return chat;
    }

    @Test
    public void theConversationShowsItsMessages() throws Exception {
        host = Job112MessageThreadsTest.startWithPlatformMessaging();
        // Row 1 is the colleague's thread, with three messages: two from the colleague and one
        // from alice.
        IstraChatDetailActivity chat = conversation(host, 1, 3);
        assertEquals("Bj\u00f8rn Dahl", CallHost.text(chat, R.id.label));
        RecyclerView bubbles = chat.findViewById(R.id.chatFragment);
        assertEquals(List.of("Great, room Fjord on the 3rd floor.", "Are you joining the 10:00 meeting?"),
                Job112MessageThreadsTest.texts(bubbles, R.id.message_other));
        assertEquals(List.of("Yes, I'll be there."), Job112MessageThreadsTest.texts(bubbles, R.id.message));
    }
}
