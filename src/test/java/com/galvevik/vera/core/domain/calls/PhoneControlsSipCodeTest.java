/*
 * The launcher screen is used only to read the expected strings, and no user signs in. Each case
 * builds a local outgoing call that carries the SIP code, passes it to
 * PhoneControls.handleCallLocal, waits for a dialog other than the previous latest one to show,
 * and reads its text through CallHost.popup. For unsecured calls the dialog is closed at once; the
 * secured 415 dialog stays open so its buttons can be checked. The final case counts the shown
 * dialogs before and after a 200 end.
 */
package com.galvevik.vera.core.domain.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.galvevik.vera.AppHost;
import com.galvevik.vera.CallHost;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.ui.activities.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SIP code a softphone call ends with, to the popup PhoneControls shows: 486 busy, 603
 * declined, 404 and 480 unreachable, 415 on a plain call as unreachable too, 415 on a secured call
 * the offer to call again without encryption (OK/Cancel), and none for a normal end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneControlsSipCodeTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void eachEndCodeGivesItsPopup() throws Exception {
        host = AppHost.start();
        LoginActivity screen = AppHost.openLauncher();
        assertEquals(screen.getString(R.string.text_disconnect_486), end(486, false));
        assertEquals(screen.getString(R.string.text_disconnect_603), end(603, false));
        assertEquals(screen.getString(R.string.text_disconnect_480), end(404, false));
        assertEquals(screen.getString(R.string.text_disconnect_480), end(480, false));
        // The same code 415 gives the unreachable text here and the retry offer on the next line;
        // the only difference is the secured flag.
        assertEquals(screen.getString(R.string.text_disconnect_480), end(415, false));
        assertEquals(screen.getString(R.string.text_disconnect_415), end(415, true));
        // The secured 415 popup is still open, because the two-argument end() leaves secured
        // popups showing; this checks that its Cancel button is visible.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        ShadowDialog.getLatestDialog().dismiss();

        // Dismissed dialogs remain in ShadowDialog's list, so the test compares counts rather than
        // checking for an empty list.
        int shown = ShadowDialog.getShownDialogs().size();
        end(200, false, false);
        // Idling gives any popup the end may have posted a chance to show before the count is
        // compared.
        AppHost.idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private static String end(int sipCode, boolean secured) {
        String text = end(sipCode, secured, true);
        if (!secured) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        return text;
    }

    private static String end(int sipCode, boolean secured, boolean popup) {
        CallLocal call = CallLocal.createOutgoingCall("4117", 511, null, secured);
        // The call id is the code as text (for example "486") and is the key that handleCallLocal
        // receives.
        call.setCallId(String.valueOf(sipCode));
        call.setSecuredCall(secured);
        call.setCallState(3, sipCode);
        // The dialog from the previous case is still the latest one, so the wait must see a
        // different one.
        Dialog before = ShadowDialog.getLatestDialog();
        PhoneControls.getInstance().handleCallLocal(call.getCallId(), call);
        if (!popup) {
            return null;
        }
        AppHost.waitFor("the popup", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return CallHost.popup();
    }
}
