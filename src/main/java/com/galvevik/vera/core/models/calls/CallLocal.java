/*
 * Models a softphone call placed or answered on this device, built only through the two static
 * factories. Once mergeCallRest links the server-side CallRest, the display data is copied from
 * it, and conference queries and action support defer to it. A secured call still refuses hold and
 * toggle actions.
 */
package com.galvevik.vera.core.models.calls;

import com.galvevik.vera.core.models.Contact;

import java.util.Hashtable;

public class CallLocal extends Call {
    public int typeDestination;
    public String dialedNumber;
    public boolean doSecureCall;

    private CallRest callRest = null;



    private static final Hashtable<Integer, String> DESTS = new Hashtable<Integer, String>(3) {
        {
            this.put(Call.TYPE_DESTINATION_EXTERNAL, "TYPE_DESTINATION_EXTERNAL");
            this.put(Call.TYPE_DESTINATION_INTERNAL, "TYPE_DESTINATION_EXTERNAL");
            this.put(Call.TYPE_DESTINATION_UNKNOWN, "TYPE_DESTINATION_UNKNOWN");
            this.put(Call.TYPE_DESTINATION_VOICEMAIL, "TYPE_DESTINATION_VOICEMAIL");
        }
    };

    /**
     * Outgoing form: starts in CALL_STATE_DIALING with the dialed number as the displayed number.
     * The label and photo come from the contact only when it is non-null, and the photo also needs
     * publicInfo.
     */
    private CallLocal(String dialedNumber,int typeDestination,Contact contact,boolean secure)
    {
        this.dialedNumber = dialedNumber;
        this.typeDestination = typeDestination;
        this.contact = contact;
        this.doSecureCall = secure;
        this.callType = Call.TYPE_CALL_SOFTPHONE;
        this.isIncoming = false;
        this.callState = Call.CALL_STATE_DIALING;
        this.displayedNumber = dialedNumber;
        if(contact != null) {
            this.displayedLabel = contact.displayName;
            this.displayedPhoto = contact.publicInfo == null ? null : contact.publicInfo.urlPhoto;
        }
    }

    /**
     * Incoming form: callState keeps the inherited default CALL_STATE_NA until it is set
     * elsewhere.
     */
    private CallLocal(String callId,Contact contact,String number,String label)
    {
        this.callId = callId;
        this.contact = contact;
        this.displayedNumber = number;
        this.displayedLabel = label;
        this.isIncoming = true;
        this.callType = Call.TYPE_CALL_SOFTPHONE;
        this.displayedNumber = number;

    }

    /**
     * Local actions are checked first, and the linked CallRest only when they do not allow the
     * action. A secured call then vetoes hold, unhold and both toggle actions whatever either list
     * says. Example: a secured call whose CallRest lists toggleEstablished still returns false for
     * CALL_ACTION_TOOGLE_ESTABLISH.
     */
    @Override
    public boolean isCallSupportAction(int action){
        boolean result = super.isCallSupportAction(action);
        if (!result){
            if(callRest != null){
                result = callRest.isCallSupportAction(action);
            }
        }

        if (isSecuredCall()){
            /*don't allow hold or gsm actions in case of secured call*/
            if (action == Call.CALL_ACTION_HOLD || action == Call.CALL_ACTION_UNHOLD
                    || action == Call.CALL_ACTION_TOGGLE_TERMINAL || action == Call.CALL_ACTION_TOOGLE_ESTABLISH) {
                return false;
            }
        }
        return result;
    }

    @Override
    public boolean isConference() {
        return callRest != null && callRest.isConference();
    }

    @Override
    public boolean isConferenceMaster() {
        return callRest != null && callRest.isConferenceMaster();
    }

    /**
     * With no linked CallRest, this returns the inherited array, which starts empty.
     */
    @Override
    public Party[] getConferencesParties() {
        return callRest != null ? callRest.callParties: callParties;
    }

    /**
     * Overwrites the local display data, contact and recording flag with the server's values,
     * nulls included, then keeps the reference for later delegation. The argument must not be
     * null.
     */
    public void mergeCallRest(CallRest callRest) {
        this.displayedExternalNumber = callRest.displayedExternalNumber;
        this.displayedLabel = callRest.displayedLabel;
        this.displayedNumber = callRest.displayedNumber;
        this.displayedPhoto = callRest.displayedPhoto;
        this.displayedVia = callRest.displayedVia;
        this.contact = callRest.contact;
        this.isRecording = callRest.isRecording;

        this.callRest = callRest;
    }

    /**
     * Only the first call records a start time; later calls keep the original timestamp, so the
     * talking time is never restarted.
     */
    public void startTalkingTime(){
        if(talkingTime == null){
            talkingTime = "" + System.currentTimeMillis();
        }
    }

    public CallRest getCallRest() {
        return callRest;
    }

    public static CallLocal createIncomingCall(String callId,Contact ch,String numberDisplay,String numberValue){
        return new CallLocal(callId,ch,numberDisplay,numberValue);
    }

    public static CallLocal createOutgoingCall(String dialedNumber,int typeDestination,Contact contact,boolean secure){
        return new CallLocal(dialedNumber,typeDestination,contact,secure);
    }
}
