/*
 * With default settings, the room list must put Design before Budget, since Design holds the
 * latest message, and Design's timeline must hold only the text message. The test then turns on
 * system messages and picks alphabetical sorting in chat settings. After reopening the chat and
 * room screens, it expects Budget before Design and more than one timeline entry, with the text
 * message last.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/**
 * Job 138: system messages are hidden until the setting shows them (then the joins show in the
 * timeline), and the room list follows the chosen sort (activity, then alphabetical).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job138GlobalChatSettingsTest {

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
    public void showingSystemMessagesAndSortingByNameTakeEffect() throws Exception {
        Homeserver hs = ChatHost.homeserver(host);
        String budget = hs.createRoom("Budget", null, null, false, ChatHost.BJORN);
        String design = hs.createRoom("Design", null, null, false, ChatHost.BJORN);
        hs.join(budget, ChatHost.ALICE);
        hs.join(design, ChatHost.ALICE);
        // Without the gap, the message and the joins could share a time, which would make the
        // activity order uncertain.
        Thread.sleep(5); // the message comes later than the joins
        hs.sendText(design, ChatHost.BJORN, "Hello");

        MainActivity main = host.signIn("alice", "2468");
        MtrxMainActivity chat = ChatHost.openChat(main);
        String all = "[" + chat.getString(R.string.mtrx_rooms_separator_all_chats) + "]";
        AppHost.waitFor("the rooms", () -> ChatHost.rows(chat).contains("Budget"));
        // Design comes first by activity, because its message is the newest event.
        assertEquals(Arrays.asList(all, "Design", "Budget", "-"), ChatHost.rows(chat));
        MtrxRoomMessagesActivity room = ChatHost.openRoom(chat, "Design");
        AppHost.waitFor("the timeline", () -> ChatHost.messages(room).contains("Hello"));
        assertEquals(Arrays.asList("Hello"), ChatHost.messages(room));

        MtrxGlobalsSettingsActivity chatSettings = ChatHost.openChatSettings(main);
        SwitchCompat hidden = chatSettings.findViewById(R.id.switchSystemMessages);
        // The switch starts checked while system messages are hidden; clicking it shows them.
        assertEquals(true, hidden.isChecked());
        hidden.performClick();
        ((RadioButton) chatSettings.findViewById(R.id.sort_alphabetically)).performClick();

        // New screens are opened so that they read the changed settings; the first chat and room
        // screens are not reused.
        MtrxMainActivity chat2 = ChatHost.openChat(main);
        AppHost.waitFor("the sorted rooms", () -> ChatHost.rows(chat2).equals(Arrays.asList(all, "Budget", "Design", "-")));
        MtrxRoomMessagesActivity room2 = ChatHost.openRoom(chat2, "Design");
        // More than one entry means the joins now show; the message, sent after them, must still
        // be last.
        AppHost.waitFor("the joins", () -> ChatHost.messages(room2).size() > 1);
        assertEquals("Hello", ChatHost.messages(room2).get(ChatHost.messages(room2).size() - 1));
    }
}
