package com.galvevik.vera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.ui.activities.IstraChatDetailActivity;
import com.galvevik.vera.ui.activities.IstraChatsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 112: for a user without secure chat, the chat tab lists the message threads, newest first:
 * the SMS thread with the caller's number and the instant messages with a colleague.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job112MessageThreadsTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
        System.clearProperty("stubs.server.seed");
    }

    /** The platform with an account whose chat is the platform's messaging (no secure chat). */
    static AppHost startWithPlatformMessaging() throws IOException {
        ScreenHost.seedWith(seed -> seed.getAsJsonObject("account").getAsJsonObject("externalServices")
                .getAsJsonObject("Matrix").addProperty("secureAllowed", false));
        return AppHost.start();
    }

    /** Signs in and opens the chat tab of the bottom bar; gives the thread list once it shows two. */
    static RecyclerView openThreads(AppHost host) {
        Activity main = host.signIn("alice", "2468");
        main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        ScreenHost.tap(main, R.id.layout_chat);
        IstraChatsActivity chats = ScreenHost.follow(main, IstraChatsActivity.class);
        RecyclerView list = chats.findViewById(R.id.textMessagesFragment);
        AppHost.waitFor("the threads", () -> list.getChildCount() == 2);
        return list;
    }

    /** Taps a thread of the list and opens the conversation it starts. */
    static IstraChatDetailActivity openThread(RecyclerView threads, int row) {
        threads.getChildAt(row).findViewById(R.id.item_layout).performClick();
        Activity chats = (Activity) threads.getContext();
        return AppHost.open(IstraChatDetailActivity.class, AppHost.nextScreen(chats));
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text.isShown()) texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void theThreadsAreListed() throws Exception {
        host = startWithPlatformMessaging();
        RecyclerView threads = openThreads(host);
        assertEquals(List.of("I'll call you after lunch.", "Great, room Fjord on the 3rd floor."),
                texts(threads, R.id.message));
    }
}
