package com.galvevik.vera;

import static org.junit.Assert.assertTrue;

import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.mtrx.MtrxControl;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/**
 * Job 149: while the chat's sync stream is paused (as when the app leaves the screen), a
 * colleague writes in a room of the user; the homeserver's push reaches the app as SYNC Mtrx and
 * the one-shot sync brings the message in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job149MatrixSyncPushTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theSyncPushBringsTheMessageWhileTheStreamIsPaused() throws Exception {
        host = AppHost.start();
        Pushes.connect(host.server);
        host.signIn("alice", "2468");
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        Homeserver homeserver = host.server.homeserver();
        String room = homeserver.createRoom("Launch", "Plans", "#compublic_launch", false, ChatHost.BJORN);
        homeserver.join(room, MtrxControl.getInstance().getMXSession().getMyUserId());
        AppHost.waitFor("the room", () -> MtrxRoom.getRoom(room) != null);

        MtrxControl.synch(new MtrxControl.MtrxSyncAction(MtrxControl.MtrxSyncAction.STOP));
        homeserver.sendText(room, ChatHost.BJORN, "Hello Alice");
        AppHost.waitFor("the message", () -> MtrxRoom.getRoom(room).getLatestEvent() != null
                && "Hello Alice".equals(MtrxRoom.getRoom(room).getLatestEvent().text));
        assertTrue(host.server.pushes().contains(Map.of("type", "SYNC", "name", "Mtrx")));
    }
}
