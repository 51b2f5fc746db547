/*
 * Holds the shared state of one phone call: identifiers, an integer state with an optional SIP
 * code, the actions the call currently allows, conference flags and the strings shown in the UI.
 * Subclasses fill the protected fields in their own ways and may override the query methods.
 * Callers read the state and ask isCallSupportAction before offering an action. The STATES table
 * serves only toString, where it turns a state code back into its constant name.
 */
package com.galvevik.vera.core.models.calls;

import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.utils.Logger;

import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public abstract class Call implements Serializable {

    /**
     * State codes 0 to 6 are stored in callState, and each one has an entry in STATES, so toString
     * prints a name for any of them.
     */
    public static final int CALL_STATE_NA = 0;
    public static final int CALL_STATE_ESTABLISHED = 1;
    public static final int CALL_STATE_RINGING = 2;
    public static final int CALL_STATE_DROPPED = 3;
    public static final int CALL_STATE_HELD = 4;
    public static final int CALL_STATE_DIALING = 5;
    public static final int CALL_STATE_IDLE = 6;

    /**
     * These codes are matched against the integers held in actionsList by isCallSupportAction.
     */
    public static final int CALL_ACTION_DISCONNECT = 401;
    public static final int CALL_ACTION_ANSWER = 402;
    public static final int CALL_ACTION_DROP = 403;
    public static final int CALL_ACTION_HOLD = 404;
    public static final int CALL_ACTION_UNHOLD = 405;
    public static final int CALL_ACTION_REDIRECT = 406;
    public static final int CALL_ACTION_DTMF = 407;
    public static final int CALL_ACTION_TRANSFER = 408;
    public static final int CALL_ACTION_MERGE = 409;
    public static final int CALL_ACTION_STARTRECORD = 410;
    public static final int CALL_ACTION_STOPRECORD = 411;
    public static final int CALL_ACTION_TOGGLE_TERMINAL = 412;
    public static final int CALL_ACTION_TOOGLE_ESTABLISH = 413;
    public static final int CALL_ACTION_ADDPARTY = 414;


    public static final int CALL_DIRECTION_INCOMING = 15;
    public static final int CALL_DIRECTION_OUTGOING = 16;

    public static final int TYPE_CALL_GSM = 301;
    public static final int TYPE_CALL_SOFTPHONE = 302;

    public static final int TYPE_DESTINATION_EXTERNAL = 510;
    public static final int TYPE_DESTINATION_INTERNAL = 511;
    public static final int TYPE_DESTINATION_UNKNOWN = 512;
    public static final int TYPE_DESTINATION_VOICEMAIL = 513;

    protected String callId = null;

    protected Contact contact = null;

    public boolean isIncoming = false;

    public boolean isConference() {
        return conference;
    }

    public boolean isConferenceMaster() {
        return conferenceMaster;
    }

    protected String istraLinkCallID = null;
    protected int callState = CALL_STATE_NA;
    /**
     * Starts as an immutable empty list, so isCallSupportAction returns false for every action
     * until setActionsList or a subclass supplies a list.
     */
    protected List<Integer> actionsList = Collections.emptyList();
    protected boolean isSecuredCall = false;
    protected boolean conference = false;
    protected boolean conferenceMaster = false;
    /**
     * Integer.MIN_VALUE means no SIP code. The one-argument setCallState resets it to that value,
     * and the two-argument form sets a real code.
     */
    private int sipCode = Integer.MIN_VALUE;


    public boolean isPrompting = false;

    protected String talkingTime = null;
    public boolean isRecording = false;

    /**
     * An anonymous subclass filled by an instance initializer. The capacity of 6 is only a sizing
     * hint, since seven entries are added.
     */
    private static final Hashtable<Integer, String> STATES = new Hashtable<Integer, String>(6) {
        {
            this.put(CALL_STATE_ESTABLISHED, "CALL_STATE_ESTABLISHED");
            this.put(CALL_STATE_RINGING, "CALL_STATE_RINGING");
            this.put(CALL_STATE_IDLE, "CALL_STATE_IDLE");
            this.put(CALL_STATE_DROPPED, "CALL_STATE_DROPPED");
            this.put(CALL_STATE_HELD, "CALL_STATE_HELD");
            this.put(CALL_STATE_DIALING, "CALL_STATE_DIALING");
            this.put(CALL_STATE_NA, "CALL_STATE_NA");
        }
    };

    /**
     * store datas to display in Ui
     */
    public String displayedNumber = null;
    public String displayedVia = null;
    public String displayedLabel = null;
    public String displayedPhoto = null;
    public String displayedExternalNumber = null;
    protected String restUri = null;


    /**
     * -1 means the type is not set yet; CallRest.isGSMCall handles -1 separately.
     */
    protected int callType = -1; /*gsm or softphone*/
    /**
     * An empty array rather than null, so callers can loop over the parties without a null check.
     */
    protected Party[] callParties = new Party[0];


    /**
     * A non-static inner class, so each Party belongs to an enclosing Call instance.
     */
    public class Party {
        public String restUri = null;
        public String alias = "";
        public String label = "";
        public String number = "";
        public String partyId = "";
        public String state = "";
        public String urlPhoto = null;
        public boolean isMyself = false;

    }


    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }


    public int getCallState() {
        return callState;
    }


    /**
     * talkingTime holds epoch milliseconds as decimal text. When it is null, the current time is
     * returned, so "now minus the result" is about zero. Non-numeric text makes Long.valueOf throw
     * NumberFormatException.
     */
    public long getTalkingTime() {
        return talkingTime != null ? Long.valueOf(talkingTime) : System.currentTimeMillis();
    }

    public Party[] getConferencesParties() {
        return callParties;
    }

    /**
     * Clears sipCode so that a code from an earlier transition does not carry over to the new
     * state.
     */
    public void setCallState(int callState) {
        this.callState = callState;
        sipCode = Integer.MIN_VALUE;
    }

    public boolean isGSMCall() {
        return callType == Call.TYPE_CALL_GSM;
    }

    public void setCallState(int callState, int sipCode) {
        this.callState = callState;
        this.sipCode = sipCode;
    }

    public void setActionsList(List<Integer> actionsList) {
        this.actionsList = actionsList;
    }

    public void setSecuredCall(boolean securedCall) {
        isSecuredCall = securedCall;
    }

    public boolean isSecuredCall() {
        return isSecuredCall;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    public int getSipCode() {
        return sipCode;
    }

    public void setIstraLinkCallID(String istraLinkCallID) {
        this.istraLinkCallID = istraLinkCallID;
    }

    /**
     * A linear scan of actionsList. Each Integer is unboxed for the comparison with the int, so
     * values are compared by value, not by reference.
     */
    public boolean isCallSupportAction(int action) {

        Logger.d("is supported action ? " + action + " actions lists " + actionsList);
        for (Integer anActionsList : actionsList)
            if (anActionsList == action)
                return true;
        return false;
    }

    public String getIstraLinkCallID() {
        return istraLinkCallID;
    }

    @Override
    public String toString() {
        // Starts from Object's class name and identity hash. The display fields are masked with a
        // fixed placeholder instead of being printed.
        String result = super.toString();
        result += "callID [" + callId;
        result += "] istraLinkcallID [" + istraLinkCallID;
        result += "] state [" + STATES.get(callState);
        result += "] direction [" + (isIncoming ? "INCOMING " : "OUTGOUING");
        result += "] actions [" + actionsList.toString();
        result += "] callType ? [" + (callType == Call.TYPE_CALL_GSM ? "GSM " : "SOFTPHONE");
        result += "] display [" + ("XXXX");
        result += "] secured call ? [" + (isSecuredCall);
        result += "] ";
        result += "] conferenceMaster ? [" + (conferenceMaster);
        result += "] ";
        return result;
    }
}
