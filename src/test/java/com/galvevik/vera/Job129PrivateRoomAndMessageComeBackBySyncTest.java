/*
 * Runs the app's Matrix layer with no screens. A Homeserver is served by a JDK HttpServer on a
 * loopback port, a UserProfile is parsed from JSON and set as the singleton, and Events collects
 * what the app posts on the EventBus. connect() starts MtrxControl by posting the profile and
 * waits until it is ready. The test creates a room and sends a message through the app's static
 * calls, waiting for the bus event of each. It then logs out and connects again, so the second
 * session's initial sync must rebuild the room from the server. @After undoes each global: bus
 * subscriber, event stream, session, profile singleton and HTTP server.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRoomMessages;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.MXSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.matrix.Homeserver;

/**
 * Job 129 (create a private group room) and job 123 (send a text message): a room made by
 * MtrxRooms.createRoom and a message sent by MtrxRoomMessages.sendTextMessage come back to a new
 * session of the same user through its initial sync, against the homeserver stand-in in process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job129PrivateRoomAndMessageComeBackBySyncTest {

    private HttpServer http;
    private Homeserver homeserver;
    private UserProfile profile;
    private final Events events = new Events();

    /** What the app posts on the bus about rooms and messages. */
    public static class Events {
        /**
         * The bus runs handlers on the thread that posts, which need not be the test thread, so
         * both lists are synchronized. Iterating still needs the list's own lock, which
         * sentMessage takes.
         */
        final List<MtrxRooms.NewRoomCreated> created = Collections.synchronizedList(new ArrayList<>());
        final List<MtrxRoomMessages.NewMessage> messages = Collections.synchronizedList(new ArrayList<>());

        /**
         * Both handlers share a name and differ only by parameter type; EventBus picks the handler
         * by the event's type.
         */
        @Subscribe
        public void onMessageEvent(MtrxRooms.NewRoomCreated e) {
            created.add(e);
        }

        @Subscribe
        public void onMessageEvent(MtrxRoomMessages.NewMessage e) {
            messages.add(e);
        }
    }

    @Before
    public void startHomeserver() throws Exception {
        // Port 0 lets the OS pick a free port; the URL below is built from the port actually
        // bound, read after start.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server name vera.test matches the two user ids added below and the userID in the
        // profile JSON.
        homeserver = new Homeserver("vera.test");
        homeserver.register(http);
        homeserver.addUser("@alice:vera.test", "alice-pw", "Alice Martin");
        homeserver.addUser("@bob:vera.test", "bob-pw", "Bob Stone");
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";

        // The profile as UserProfile.getData parses and derives it (config/Info, rest.md 2.3).
        String json = "{\"userId\":\"42\",\"userName\":\"alice\",\"user\":{\"alias\":\"alice\"},"
                + "\"externalServices\":{\"Matrix\":{\"urlHomeServer\":\"" + url + "\",\"userName\":\"alice\","
                + "\"userID\":\"@alice:vera.test\",\"password\":\"alice-pw\",\"loginType\":\"m.login.password\","
                + "\"secureAllowed\":true,\"istraASPrefix\":\"vera\"}}}";
        // isMatrixSupported is set by hand after parsing; the JSON does not set it.
        profile = new Gson().fromJson(json, UserProfile.class);
        profile.isMatrixSupported = true;
        // The private static field instance is set by reflection, so later reads of the profile
        // singleton return this object.
        Field instance = UserProfile.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, profile);
        EventBus.getDefault().register(events);
    }

    @After
    public void stop() {
        // Teardown runs in this order: the subscriber goes first so teardown events are not
        // recorded, the event stream is paused before logout, and the HTTP server stops last.
        EventBus.getDefault().unregister(events);
        MXSession session = MtrxControl.getInstance().getMXSession();
        // A test that failed before connecting has no session, hence the null check.
        if (session != null) session.pauseEventStream();
        MtrxControl.lazyLogout();
        UserProfile.reset();
        // stop(0) closes the server without waiting for exchanges still open.
        http.stop(0);
        homeserver.stop();
    }

    /**
     * Polls for up to 20 s. Each round runs main looper tasks due in the next 50 ms of
     * Robolectric's clock, then sleeps 10 ms of real time so background threads can make progress.
     * On timeout, fail throws an AssertionError, which ends the loop.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** MtrxControl connects as it does when the profile arrives (job 116) and waits for READY. */
    private MXSession connect() throws InterruptedException {
        // Initialize first, then post the profile, then wait; that order is what this helper
        // relies on.
        MtrxControl.intialize();
        EventBus.getDefault().post(profile);
        await("the Matrix session to be ready", MtrxControl::isReady);
        return MtrxControl.getInstance().getMXSession();
    }

    @Test
    public void aCreatedRoomAndItsMessageComeBackInANewSession() throws Exception {
        MXSession first = connect();

        // The result of the creation is read from the NewRoomCreated event on the bus.
        MtrxRooms.createRoom(App.getAppContext(), "Team room", "Plans for the launch", false, true);
        await("NewRoomCreated", () -> !events.created.isEmpty());
        // The first event is used, and hasError is checked before its roomId is used.
        MtrxRooms.NewRoomCreated created = events.created.get(0);
        assertFalse("room creation failed", created.hasError);
        String roomId = created.roomId;

        MtrxRoomMessages.sendTextMessage(roomId, "Hello team");
        // sentMessage skips NewMessage events in any state other than SENT.
        await("the message to be sent", () -> sentMessage() != null);
        // A singleton list means the server holds exactly one text message in the room, so the
        // message was not sent twice.
        assertEquals(Collections.singletonList("Hello team"), homeserver.messages(roomId));

        // A new session of the same user: stored credentials, a new store, an initial sync.
        first.pauseEventStream();
        // Follows the same pause-then-logout order as @After before connecting again.
        MtrxControl.lazyLogout();
        MXSession second = connect();
        // assertNotSame shows connect built a new MXSession, so the room data below comes from the
        // new session's sync.
        assertNotSame(first, second);

        MtrxRoom room = MtrxRoom.getRoom(roomId);
        assertNotNull("the room is in the new session's store", room);
        assertEquals("Team room", room.name);
        assertEquals("Plans for the launch", room.topic);
        assertTrue("the creator administers it", room.isMyselfHasPowerUser);
        assertNotNull(room.getLatestEvent());
        assertEquals("Hello team", room.getLatestEvent().text);
        // Matching the event id, and not only the text, ties the synced latest event to the
        // message sent in the first session.
        assertEquals(sentMessage().msg.id, room.getLatestEvent().id);
    }

    /**
     * Returns the first NewMessage in state SENT, or null while none has come. Locking the
     * synchronized list guards the loop against adds from other threads.
     */
    private MtrxRoomMessages.NewMessage sentMessage() {
        synchronized (events.messages) {
            for (MtrxRoomMessages.NewMessage m : events.messages) if (m.state == MtrxRoomMessages.NewMessage.SENT) return m;
        }
        return null;
    }
}
