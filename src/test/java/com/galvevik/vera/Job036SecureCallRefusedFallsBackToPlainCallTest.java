/*
 * Places a secure call to Bjørn Dahl while the far end answers 415, then checks the popup that
 * offers to call again. It also checks that the first attempt came from the E2EE account, whose
 * caller starts with "4100e.". After the far end is switched to answer 200, the positive button is
 * clicked, and the resulting call must be established without the shield and placed from the plain
 * "4100." account.
 */
package com.galvevik.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.beldanix.amsip.AmsipFarEnd;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 36's rule: a far end that can't take the secure call answers 415; the app says so and, when
 * the user agrees, calls the same number again as a plain call, without the shield.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Job036SecureCallRefusedFallsBackToPlainCallTest {

    private AppHost host;

    @After
    public void stop() {
        // The softphone is stopped before the host.
        SoftphoneWrapper.stopPhone();
        host.stop();
    }

    @Test
    public void a415OffersAPlainCallInstead() throws Exception {
        Job036SecureCallFromContactCardTest.secureCallsAllowed();
        host = AppHost.start();
        // The first INVITE is refused with 415 after 300 (the second argument, presumably
        // milliseconds).
        AmsipFarEnd.setAnswer(415, 300);
        Job036SecureCallFromContactCardTest.secureCallToBjorn(host);

        assertEquals("The secure call could not be set up. Call again?", CallHost.popup());
        // Far call 1 is the refused secure attempt.
        assertTrue(AmsipFarEnd.from(1).startsWith("4100e."));
        // Changed before the retry, so the plain call is answered.
        AmsipFarEnd.setAnswer(200, 300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        GroupCallControlActivity screen = CallHost.openCallScreen(null);
        // A call state of 1 is the talking state, as in the softphone call test.
        AppHost.waitFor("the plain call", () -> screen.getCurrentCall() != null && screen.getCurrentCall().getCallState() == 1);
        AppHost.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.secure_call_shield).getVisibility());
        int far = AmsipFarEnd.calls()[0];
        assertEquals("4117", AmsipFarEnd.to(far));
        // Caller "4100." and not "4100e.", so the retry came from the ordinary account.
        assertTrue(AmsipFarEnd.from(far).startsWith("4100."));
    }
}
