/*
 * Static helpers for choosing which call to show, starting redirect, add-party and outgoing calls
 * from a view, cleaning dialed text, and mapping a contact's telephonic state to resource ids.
 * Redirect and add-party share one path: validate the text, clean it, log analytics, show an info
 * popup, send the request through PhoneControls, then block the button briefly.
 */
package com.galvevik.vera.utils;

import android.view.View;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;

import java.util.List;

public class CallsUtils {
    /**
     * Only the first two entries are examined. An incoming call in state 2 wins, then the first
     * call if it is in state 1, then the second if it is in state 1, and otherwise the first. For
     * example, [outgoing state 4, incoming state 2] picks the second entry. With zero or one call,
     * hasNewCallAllowed is true; an empty list gives a null call with redirect false.
     */
    public static CallDisplay getCallToHandle(List<Call> calls) {
        if (calls == null || calls.size() == 0) {
            return new CallDisplay(null, true, false);
        }

        if (calls.size() == 1) {
            return new CallDisplay(calls.get(0), true, calls.get(0).isCallSupportAction(406));
        }

        Call calltoDisplay = null;
        if (calls.get(0).isIncoming && calls.get(0).getCallState() == 2) {
            calltoDisplay = calls.get(0);
        } else if (calls.get(1).isIncoming && calls.get(1).getCallState() == 2) {
            calltoDisplay = calls.get(1);
        }

        if (calltoDisplay == null) {
            if (calls.get(0).getCallState() == 1) {
                calltoDisplay = calls.get(0);
            } else {
                calltoDisplay = calls.get(1).getCallState() == 1 ? calls.get(1) : calls.get(0);
            }
        }

        return new CallDisplay(calltoDisplay, false, calltoDisplay != null ? calltoDisplay.isCallSupportAction(406) : false);
    }

    /**
     * Returns -1 for a null or empty list and 0 for a single call. With more, it returns 1 when
     * the second call is in state 2 or 1, even if the first is also in state 1. For example,
     * states [1, 2] give 1 and [2, 4] give 0. Entries beyond index 1 are never chosen.
     */
    public static int getActiveCallIndex(List<Call> calls) {
        if (calls == null || calls.size() == 0) {
            return -1;
        }

        if (calls.size() == 1) {
            return 0;
        }

        if ((calls.get(1).getCallState() == 2 || calls.get(1).getCallState() == 1)) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns silently for null or empty text, and also when cleaning leaves nothing. For example,
     * "abc" becomes "" and sends no request.
     */
    public static void makeRedirect(View v, Call c, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }

        String number = cleanDialedNumber(text);
        if (number.isEmpty()) {
            return;
        }

        FirebaseHandler.logAnalytics(v.getContext(), "redirects");
        ErrorManager.showPopup(v.getContext(), R.string.callcontrol_text_call_options_redirect, v.getContext().getResources().getString(R.string.callcontrol_text_call_options_redirect_dialog), ErrorManager.ErrorLevel.INFO, true);
        PhoneControls.getInstance().redirect(c, number);
        Ui.blockButtonInputTemporarily(v);
    }

    /**
     * Follows the same checks and steps as makeRedirect, but sends an add-party request with its
     * own analytics label and popup text.
     */
    public static void makeAddParty(View v, Call c, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }

        String number = cleanDialedNumber(text);
        if (number.isEmpty()) {
            return;
        }

        FirebaseHandler.logAnalytics(v.getContext(), "AddParties");
        ErrorManager.showPopup(v.getContext(), R.string.callcontrol_text_call_options_addParty, v.getContext().getResources().getString(R.string.callcontrol_text_call_options_addParty_dialog), ErrorManager.ErrorLevel.INFO, true);
        PhoneControls.getInstance().addParty(c, number);
        Ui.blockButtonInputTemporarily(v);
    }

    /**
     * Unlike redirect and add-party, the number is passed on without cleaning or an emptiness
     * check.
     */
    public static void makeCall(View v, String number, Contact contact, boolean videoEnabled) {
        CallLocal call = CallLocal.createOutgoingCall(number, 511, contact, videoEnabled);
        CallMaker.getInstance().makeCall(call);
        Ui.blockButtonInputTemporarily(v);
    }

    /**
     * Keeps digits and + * # ; , only. For example, "+33 (1) 23-45" becomes "+3312345". A null
     * argument throws NullPointerException, which is why both callers check for null first.
     */
    public static String cleanDialedNumber(String rawDialedNumber) {
        return rawDialedNumber.replaceAll("[^0-9+*#;,]", "");
    }

    /**
     * Only type "IUser" reads the public info. Any other type, a null pi or a null state stays
     * "NA" and takes the default branch with an empty label. "unavailable" looks available, with a
     * limited-reachability label, when on-demand terminals are connected; otherwise it matches
     * "dnd". Some branches pass -1 instead of a tint resource id.
     */
    public static TelephonicStateProperties getLayoutTelephonicState(String type, Contact.PublicInfo pi) {
        String telephonicState = "NA";
        boolean hasTerminalOnDemand = false;

        if ("IUser".equals(type)) {
            if (pi != null && pi.telephonicState != null) {
                telephonicState = pi.telephonicState;
            }

            if (pi != null && pi.hasTerminalsConnectedOnDemand) {
                hasTerminalOnDemand = true;
            }
        }

        switch (telephonicState) {
            case "available":
                return new TelephonicStateProperties(R.drawable.call_button_style, R.string.telephonic_state_available, R.color.green, R.color.text);
            case "forwarded":
                return new TelephonicStateProperties(R.drawable.forwarded_button_style, R.string.telephonic_state_forwarded, R.color.purple, R.color.text);
            case "unavailable":
                if (hasTerminalOnDemand) {
                    return new TelephonicStateProperties(R.drawable.call_button_style, R.string.telephonic_state_limitedreachability, -1, R.color.text);
                } else {
                    return new TelephonicStateProperties(R.drawable.unavailable_button_style, R.string.telephonic_state_unavailable, -1, R.color.text);
                }
            case "dnd":
                return new TelephonicStateProperties(R.drawable.unavailable_button_style, R.string.telephonic_state_unavailable, -1, R.color.text);
            case "ringing":
                return new TelephonicStateProperties(R.drawable.ringing_button_style, R.string.telephonic_state_ringing, R.color.red, R.color.text);
            case "busy":
                return new TelephonicStateProperties(R.drawable.busy_button_style, R.string.telephonic_state_busy, R.color.red, R.color.text);
            default:
                return new TelephonicStateProperties(R.drawable.call_button_style, R.string.empty, -1, R.color.text);
        }
    }

    /**
     * Holds resource ids for the button drawable, the label string and the colors chosen by
     * getLayoutTelephonicState.
     */
    public static class TelephonicStateProperties {
        public int drawableId;
        public int stringId;
        public int colorTint;
        public int colorText;

        TelephonicStateProperties(int drawableId, int stringId, int colorTint, int colorText) {
            this.drawableId = drawableId;
            this.stringId = stringId;
            this.colorTint = colorTint;
            this.colorText = colorText;
        }
    }

    /**
     * Immutable result of getCallToHandle: the chosen call and whether new calls and redirects are
     * offered.
     */
    public static class CallDisplay {
        public final Call callToHandle;
        public final boolean hasNewCallAllowed;
        public final boolean hasRedirectAllowed;

        public CallDisplay(Call theCall, boolean hasNewCallAllowed, boolean hasRedirectAllowed) {
            this.callToHandle = theCall;
            this.hasNewCallAllowed = hasNewCallAllowed;
            this.hasRedirectAllowed = hasRedirectAllowed;
        }

        @Override
        public String toString() {
            return super.toString() + " callToHandle " + callToHandle + " hasNewCallAllowed ? " + hasNewCallAllowed + " hasRedirectAllowed ? " + hasRedirectAllowed;
        }
    }
}
