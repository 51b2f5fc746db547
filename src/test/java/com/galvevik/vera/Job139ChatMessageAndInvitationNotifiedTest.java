/*
 * Starts the platform, connects its push channel, signs ALICE in, and waits for the chat session
 * and for a room she joined to be known locally. The app is then sent to the background, BJORN
 * writes in that room and invites ALICE to a new one. The test waits for both notifications and
 * checks their titles, texts and the screen the message opens. It also checks that the platform
 * sent a SYNC push for the chat service.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.NavigateTo;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.server.matrix.Homeserver;

/**
 * Job 139: with the app in the background, a colleague writes in a room and invites the user to
 * another; the push's sync brings both in and they are notified: the message grouped under its
 * room (opening it), the invitation on its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job139ChatMessageAndInvitationNotifiedTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aMessageAndAnInvitationInTheBackgroundAreNotified() throws Exception {
        // The host is started inside the test so that the push connection is made before sign-in.
        host = AppHost.start();
        Pushes.connect(host.server);
        MainActivity main = host.signIn("alice", "2468");
        AppHost.waitFor("the chat session", MtrxControl::isReady);
        Homeserver hs = ChatHost.homeserver(host);
        String launch = hs.createRoom("Launch", "Plans", null, false, ChatHost.BJORN);
        hs.join(launch, ChatHost.ALICE);
        // A non-null MtrxRoom.getRoom shows the room reached the app before the app goes to the
        // background.
        AppHost.waitFor("the room", () -> MtrxRoom.getRoom(launch) != null);

        AppHost.leave();
        // Events are sent only after the app reports it is in the background.
        AppHost.waitFor("the app in the background", LifeCycleFactory::isAppBackground);
        hs.sendText(launch, ChatHost.BJORN, "Hello Alice");
        String offsite = hs.createRoom("Offsite", null, null, false, ChatHost.BJORN);
        hs.invite(offsite, ChatHost.ALICE);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // The message notification is keyed by the room ID as tag with id 628; the invitation uses
        // id 627 with no tag.
        AppHost.waitFor("the notifications", () -> notifications.getNotification(launch, 628) != null
                && notifications.getNotification(627) != null);
        Notification message = notifications.getNotification(launch, 628);
        // title and opened are shared helpers from the missed-call notification test.
        assertEquals("Launch", Job065MissedCallAndVoicemailNotificationsTest.title(message));
        assertEquals("Hello Alice", String.valueOf(message.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(launch, Job065MissedCallAndVoicemailNotificationsTest.opened(message).getStringExtra(NavigateTo.ROOM_ID));
        assertEquals(MtrxRoomMessagesActivity.class.getName(),
                Job065MissedCallAndVoicemailNotificationsTest.opened(message).getComponent().getClassName());
        // An untagged notification with the same id 628 holds the app's generic new-message title.
        assertEquals(main.getString(R.string.notification_new_message),
                Job065MissedCallAndVoicemailNotificationsTest.title(notifications.getNotification(628)));
        // The invitation's text is the name of the room ALICE was invited to.
        assertEquals("Offsite", String.valueOf(notifications.getNotification(627).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(host.server.pushes().contains(Map.of("type", "SYNC", "name", "Mtrx")));
    }
}
