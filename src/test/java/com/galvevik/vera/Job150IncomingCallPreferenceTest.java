package com.galvevik.vera;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Jobs 150 and 153: the platform asks where to ring the user (REQUEST_FOR_INCOMING_CALL) and the
 * app answers from the network and calls: the mobile line on cellular data, the softphone on
 * Wi-Fi (the softphone settings a first login sets), and strictly the mobile line while a native
 * call is going on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job150IncomingCallPreferenceTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void thePreferenceFollowsTheNetworkAndANativeCall() throws Exception {
        host = AppHost.start();
        host.signIn("alice", "2468");

        asked("{\"preference\":\"G\",\"strict\":false}");
        shadowOf(App.getAppContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        asked("{\"preference\":\"S\",\"strict\":false}");
        shadowOf(App.getAppContext().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        asked("{\"preference\":\"G\",\"strict\":true}");
    }

    private void asked(String answer) {
        Pushes.deliver(Map.of("type", "REQUEST_FOR_INCOMING_CALL"));
        AppHost.waitFor(answer, () -> answer.equals(host.server.incomingCallPreference()));
    }
}
