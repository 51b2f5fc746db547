/*
 * Drives a softphone call from end to end against the fake far end. With Wi-Fi active and the
 * ringer on vibrate, a queued incoming call plus an S push must leave exactly one ringing call and
 * a vibrating device. The call screen is then found among the started activities and answered,
 * which stops the vibration. A native off-hook state must then put the call on hold and show a
 * toast.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 146, 160 and 159 (off-hook): on Wi-Fi, a caller rings the user's softphone account; the
 * platform's S push wakes the softphone, which registers and gets the call; the engine vibrates
 * (phone in vibrate mode) until the call is answered on the call screen; a native call going
 * off-hook puts the softphone call on hold and says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job146SoftphonePushRingsAndNativeCallHoldsItTest {

    private AppHost host;

    @After
    public void stop() {
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    @Test
    public void theSoftphonePushRingsTheCallAndANativeCallHoldsIt() throws Exception {
        host = AppHost.start();
        host.signIn("alice", "2468");
        Application app = ApplicationProvider.getApplicationContext();
        // Wi-Fi is made the active network before the push, since the softphone path is the one
        // taken on Wi-Fi.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // The far end holds the call before the push, so the softphone finds it once the S push
        // makes it register.
        AmsipFarEnd.incomingCall("0612345678", "Bob Lund");
        Pushes.deliver(Map.of("type", "S"));
        AppHost.waitFor("the ringing call", () -> AmsipFarEnd.calls().length == 1
                && "ringing".equals(AmsipFarEnd.state(AmsipFarEnd.calls()[0])));
        // The call's id is kept for the answer and hold checks.
        int far = AmsipFarEnd.calls()[0];
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        AppHost.waitFor("the vibration", () -> shadowOf(vibrator).isVibrating());

        // A one-element array lets the lambda store the intent it polled, since a lambda can only
        // use effectively final locals.
        Intent[] next = new Intent[1];
        // Each getNextStartedActivity call takes one intent off the queue, so activities started
        // before the call screen are consumed and skipped until its intent turns up.
        AppHost.waitFor("the call screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && GroupCallControlActivity.class.getName().equals(next[0].getComponent().getClassName()));
        AppHost.open(GroupCallControlActivity.class, next[0]).onAnswerClicked(null);
        AppHost.waitFor("the answer", () -> "answered".equals(AmsipFarEnd.state(far)));
        assertFalse(shadowOf(vibrator).isVibrating());

        // An off-hook telephony call state is how a native call is simulated here.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppHost.waitFor("the hold", () -> "held".equals(AmsipFarEnd.state(far)));
        assertEquals("Your Vera calls were put on hold.", ShadowToast.getTextOfLatestToast());
    }
}
