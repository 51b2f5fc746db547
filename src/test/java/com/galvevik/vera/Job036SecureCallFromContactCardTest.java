package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 36: on Wi-Fi, with secure calls in her profile, Alice taps secure call on a colleague's
 * card: the softphone places the call from the account's E2EE terminal and the call screen shows
 * the shield.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job036SecureCallFromContactCardTest {

    private AppHost host;

    @After
    public void stop() {
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    /** Secure calls allowed for Alice (with her E2EE softphone account) and for Bjørn Dahl. */
    static void secureCallsAllowed() throws Exception {
        ScreenHost.seedWith(seed -> {
            seed.getAsJsonObject("account").getAsJsonObject("profile").addProperty("isSoftphoneSecureAllowed", true);
            JsonObject softphone = seed.getAsJsonObject("platform").getAsJsonObject("softphone");
            softphone.addProperty("E2EE_registerId", "4100e");
            softphone.addProperty("E2EE_proxyAddress", "127.0.0.1:5061");
            softphone.addProperty("E2EE_devicePassword", "sip-4100e-secret");
            seed.getAsJsonArray("contacts").get(1).getAsJsonObject().addProperty("isSoftphoneSecureAllowed", true);
        });
    }

    /** On Wi-Fi, Alice opens Bjørn Dahl's card and taps secure call on his extension's row. */
    static void secureCallToBjorn(AppHost host) {
        CallHost.wifi();
        ContactDetailsActivity card = Job022OpenContactCardTest.openCard(host, "IUser-17", "Bj\u00f8rn Dahl");
        LinearLayout rows = card.findViewById(R.id.phone_list);
        AppHost.waitFor("the secure call button", () -> rows.getChildCount() > 0
                && rows.getChildAt(0).findViewById(R.id.secure_call_layout).getVisibility() == View.VISIBLE);
        rows.getChildAt(0).findViewById(R.id.secure_call_layout).performClick();
    }

    @Test
    public void theSecureCallShowsTheShield() throws Exception {
        secureCallsAllowed();
        host = AppHost.start();
        AmsipFarEnd.setAnswer(200, 300);
        secureCallToBjorn(host);

        GroupCallControlActivity screen = CallHost.openCallScreen(null);
        AppHost.waitFor("the established call", () -> screen.getCurrentCall() != null && screen.getCurrentCall().getCallState() == 1);
        AppHost.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.secure_call_shield).getVisibility());
        int far = AmsipFarEnd.calls()[0];
        assertEquals("answered", AmsipFarEnd.state(far));
        assertEquals("4117", AmsipFarEnd.to(far));
        assertTrue(AmsipFarEnd.from(far).startsWith("4100e."));
    }
}
