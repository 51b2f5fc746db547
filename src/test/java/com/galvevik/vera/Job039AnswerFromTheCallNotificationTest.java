package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;

import androidx.test.core.app.ApplicationProvider;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.utils.notifications.NotificationsIncomingCallAndroid10Service;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 39: Alice has signed in and gone back to the home screen; a caller rings her softphone (S
 * push): the app shows the incoming-call notification instead of the call screen, and its Answer
 * action answers the call and opens the call screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job039AnswerFromTheCallNotificationTest {

    private AppHost host;

    @After
    public void stop() {
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    /**
     * Alice signs in on Wi-Fi and leaves the app for the home screen; Bob Lund rings her softphone:
     * gives the incoming-call notification, once it is shown.
     */
    static Notification ringingInTheBackground(AppHost host) {
        Application app = ApplicationProvider.getApplicationContext();
        NotificationsIncomingCallAndroid10Service service = Robolectric.buildService(NotificationsIncomingCallAndroid10Service.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationsIncomingCallAndroid10Service.class), service.onBind(null));
        CallHost.wifi();
        CallHost.signInAndLeave(host);

        AmsipFarEnd.incomingCall("0612345678", "Bob Lund");
        Pushes.deliver(Map.of("type", "S"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        AppHost.waitFor("the incoming call notification", () -> shadowOf(notifications).getNotification(992) != null);
        assertNull(shadowOf(app).getNextStartedActivity());
        return shadowOf(notifications).getNotification(992);
    }

    @Test
    public void answerOnTheNotificationAnswersTheCall() throws Exception {
        host = AppHost.start();
        Notification ringing = ringingInTheBackground(host);
        assertEquals("Answer", ringing.actions[0].title.toString());
        int far = AmsipFarEnd.calls()[0];
        assertEquals("ringing", AmsipFarEnd.state(far));

        ringing.actions[0].actionIntent.send();
        GroupCallControlActivity screen = CallHost.openCallScreen(null);
        AppHost.waitFor("the answer", () -> "answered".equals(AmsipFarEnd.state(far)));
        AppHost.waitFor("the talking call", () -> screen.getCurrentCall() != null && screen.getCurrentCall().getCallState() == 1);
        assertNull(shadowOf(App.getAppContext().getSystemService(NotificationManager.class)).getNotification(992));
    }
}
