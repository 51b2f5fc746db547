package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 37's route on the mobile network (no Wi-Fi, no 4G for the softphone): the app asks the
 * platform's open number for the contact's mailbox and the phone app dials the number it gives;
 * the platform's line into the mailbox shows as the ongoing call. No softphone call is made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job037VoiceMessageRouteByNetworkTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void onTheMobileNetworkThePlatformsOpenNumberIsDialled() throws Exception {
        host = AppHost.start();
        CallHost.phoneApp();
        CallHost.deliverPushes(host);
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-17", "Bj\u00f8rn Dahl");
        card.findViewById(R.id.voicemail_layout).performClick();

        assertEquals("+4722334999", CallHost.nativeCall());
        assertTrue(host.server.requests().contains("POST /restletrouter/v2/mobile/service/openNumber -> 200"));
        NotificationManager notifications = App.getAppContext().getSystemService(NotificationManager.class);
        AppHost.waitFor("the ongoing call", () -> shadowOf(notifications).getNotification(888) != null);
        assertTrue(shadowOf(notifications).getNotification(888).extras.getString(Notification.EXTRA_TEXT).contains("4999;lra=4117"));
        assertEquals(0, AmsipFarEnd.calls().length);
    }
}
