package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 39's other action: Decline on the incoming-call notification refuses the call; the
 * notification goes away and no call screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job039DeclineFromTheCallNotificationTest {

    private AppHost host;

    @After
    public void stop() {
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    @Test
    public void declineOnTheNotificationRefusesTheCall() throws Exception {
        host = AppHost.start();
        Notification ringing = Job039AnswerFromTheCallNotificationTest.ringingInTheBackground(host);
        assertEquals("Decline", ringing.actions[1].title.toString());
        int far = AmsipFarEnd.calls()[0];

        ringing.actions[1].actionIntent.send();
        AppHost.waitFor("the refusal", () -> "ended".equals(AmsipFarEnd.state(far)) && CallHost.calls() == 0);
        assertNull(shadowOf(App.getAppContext().getSystemService(NotificationManager.class)).getNotification(992));
    }
}
