/*
 * Signs in with pushes connected and waits until the myselfL and historyLogL listeners are ready
 * and the unread counts are posted as a sticky Log event. The server then adds a voicemail, and
 * the test waits for the count to rise by one. After that, each listener-name push must be
 * followed by the request that refetches that listener's data.
 */
package com.galvevik.vera;

import com.galvevik.vera.core.models.Log;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 145 and 154: once signed in, the app has subscribed its realtime listeners; a new voicemail
 * on the platform is pushed as L historyLogL and the counts are fetched again. Then each listener
 * name the push service knows refetches its own data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job145ListenerPushRefetchesTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aNewVoicemailIsPushedAndEachListenerNameRefetchesItsData() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        host.signIn("alice", "2468");
        App app = (App) App.getAppContext();
        AppHost.waitFor("the listeners", () -> app.getRealtimeListeners().isListenerReady("myselfL")
                && app.getRealtimeListeners().isListenerReady("historyLogL"));
        AppHost.waitFor("the counts", () -> EventBus.getDefault().getStickyEvent(Log.class) != null);
        // The count is read before the voicemail so the check is relative, whatever the seed
        // holds.
        int before = EventBus.getDefault().getStickyEvent(Log.class).unreadVoiceMails;

        host.server.newVoicemail("+4790000001", 12);
        AppHost.waitFor("the new count",
                () -> EventBus.getDefault().getStickyEvent(Log.class).unreadVoiceMails == before + 1);

        refetches("myselfL", "GET /restletrouter/v2/mobile/config/Info");
        refetches("GroupsL", "GET /restletrouter/v2/mobile/config/Group");
        refetches("ChatThreadDetailL", "GET /restletrouter/v2/mobile/history/ChatThread/T9");
    }

    private void refetches(String name, String request) {
        // Only requests after this index count, so a matching request from login or an earlier
        // push can't satisfy the wait.
        int from = host.server.requests().size();
        Pushes.deliver(Map.of("type", "L", "name", name, "threadID", "T9"));
        AppHost.waitFor(name + " -> " + request, () -> {
            java.util.List<String> seen = host.server.requests();
            // startsWith is used because each recorded request ends with its status, as in " ->
            // 200".
            return seen.subList(from, seen.size()).stream().anyMatch(r -> r.startsWith(request));
        });
    }
}
