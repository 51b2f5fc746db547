package com.galvevik.vera.core.domain.calls;

import static org.junit.Assert.assertEquals;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.App;
import com.galvevik.vera.AppHost;
import com.galvevik.vera.CallHost;
import com.galvevik.vera.ScreenHost;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * CallMaker's route for a profile that is neither CAMEL nor convergent, under VoIP v2: on the
 * mobile network, the platform's open number, whose pilot the phone app dials while the platform
 * places the line; on Wi-Fi with the softphone preferred there, the softphone; on Wi-Fi once the
 * user no longer prefers it, the open number again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallMakerRoutingTest {

    private AppHost host;

    @After
    public void stop() {
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    @Test
    public void theRouteFollowsNetworkAndPreferences() throws Exception {
        ScreenHost.seedWith(seed -> seed.getAsJsonObject("account").getAsJsonObject("profile").addProperty("isConvergent", false));
        host = AppHost.start();
        CallHost.phoneApp();
        CallHost.focus(host.signIn("alice", "2468"));
        App app = (App) App.getAppContext();

        call("+4790000002");
        assertEquals("+4722334999", CallHost.nativeCall());
        assertEquals(1, host.server.callLines().size());

        CallHost.wifi();
        call("4117");
        AppHost.waitFor("the softphone call", () -> AmsipFarEnd.calls().length == 1);
        AmsipFarEnd.hangUp(0);
        AppHost.waitFor("the softphone call ended", () -> !PhoneControls.getInstance().hasLocalCalls());

        com.galvevik.vera.core.models.Settings.setPreferedSoftphoneOnWifi(app, false);
        call("+4790000003");
        assertEquals("+4722334999", CallHost.nativeCall());
        assertEquals(2, host.server.callLines().size());
    }

    private static void call(String number) {
        CallMaker.getInstance().makeCall(CallLocal.createOutgoingCall(number, Call.TYPE_DESTINATION_INTERNAL, null, false));
        AppHost.idle();
    }
}
