package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 57: on Wi-Fi, a mobile call moves to VoIP from the call options: the platform toggles the
 * line and names the number the softphone then calls to take it over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job057MoveCallToVoipTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theMobileCallIsTakenOverByTheSoftphone() throws Exception {
        host = AppHost.start();
        GroupCallControlActivity screen = CallHost.talkingLine(host, "+4790000057");
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String line = host.server.callLines().get(0);

        CallHost.tap(screen, R.id.options_layout);
        assertEquals(screen.getString(R.string.callcontrol_text_call_options_toggle_GSMtoVoIP),
                CallHost.text(screen, R.id.button_switch_voip));
        screen.findViewById(R.id.button_switch_voip).performClick();

        AppHost.waitFor("the softphone calling the toggle number", () -> AmsipFarEnd.calls().length == 1);
        assertTrue(host.server.requests().contains("GET /restletrouter/v2/mobile/callcontrol/CallLine/" + line + "/toggleEstablished -> 200"));
        SoftphoneWrapper.stopPhone();
    }
}
