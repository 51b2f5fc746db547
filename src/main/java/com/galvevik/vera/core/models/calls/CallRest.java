/*
 * Holds a call as received from REST data in string form (state, lineId, action names).
 * sanitizeToCall converts it into the integer state, call type and action codes that the base
 * class works with. Until sanitizeToCall runs, callId, callState and actionsList do not reflect
 * the loaded data, and isGSMCall falls back to loadCallType.
 */
package com.galvevik.vera.core.models.calls;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class CallRest extends Call implements Serializable {
    public String party;
    public String stateCause;
    public String state;
    public String terminal;
    public String lineId;
    public String[] actions; /*e.g. merge, addParty, transfer*/
    public String loadCallType = null;


    /**
     * While callType is still -1, a missing loadCallType counts as GSM, as does "GSM" in any
     * letter case.
     */
    @Override
    public boolean isGSMCall() {
        if(callType == -1){
            //if json has informed calltype
            return loadCallType == null || loadCallType.equalsIgnoreCase("GSM");
        }
        else {
            return super.isGSMCall();
        }
    }

    /**
     * convert data rest to an expected call all data
     */
    public void sanitizeToCall(){
        //line id = call id
        this.callId = this.lineId;

        //gsm or softphone
        callType = (loadCallType != null && ! loadCallType.equalsIgnoreCase("GSM")) ? Call.TYPE_CALL_SOFTPHONE: Call.TYPE_CALL_GSM;


        // callId and callType were set just above from lineId and loadCallType, where a null or
        // "GSM" type yields GSM. Switching on a null state throws NullPointerException. An
        // unrecognised state leaves callState unchanged and is only logged.
        switch (state){
            case "talking":
                callState = CALL_STATE_ESTABLISHED;
                break;
            case "dropped":
                callState = CALL_STATE_DROPPED;
                break;
            case "ringing":
                callState = CALL_STATE_RINGING;
                break;
            case "held":
                callState = CALL_STATE_HELD;
                break;
            case "idle":
                callState = CALL_STATE_IDLE;
                break;
            case "prompting":
                /*prompting is reported as ringing*/
                callState = CALL_STATE_RINGING;
                // isPrompting is set here but never cleared in this method, so it stays true if a
                // later sanitize reports another state.
                isPrompting = true;
                break;
            default:
                Logger.w("GSM State not handled : " + state + "current Call state " + this.callState);
        }

        /*compute sanitised actions list amongst all declared actions*/
        this.actionsList = new ArrayList<>();
        // Replacing a null array lets the loop run zero times, leaving actionsList empty.
        if (actions == null) actions = new String[]{};
        for (String action: actions){
            switch(action){
            case "merge":
                actionsList.add(Call.CALL_ACTION_MERGE);
                break;
            case "redirect":
                actionsList.add(Call.CALL_ACTION_REDIRECT);
                break;
            case "transfer":
                actionsList.add(Call.CALL_ACTION_TRANSFER);
                break;
            case "disconnect":
            // Both names map to the same disconnect code, so a call listing both gets
            // CALL_ACTION_DISCONNECT twice. The scan in isCallSupportAction is unaffected by the
            // duplicate.
            case "leave":
                actionsList.add(Call.CALL_ACTION_DISCONNECT);
                break;
            //check call partie
            case "addParty":
                // Capability-gated actions are added only when the app reports support. A new
                // ApplicationCapabilities is built for each such action.
                if(new ApplicationCapabilities(App.getAppContext()).isCallPartiesNotificationSupported()) {
                    actionsList.add(Call.CALL_ACTION_ADDPARTY);
                }
                break;
            case "toggleEstablished":
                if(new ApplicationCapabilities(App.getAppContext()).isCallToggleSupported()) {
                    actionsList.add(Call.CALL_ACTION_TOOGLE_ESTABLISH);
                }
                break;
            case "toggleTerminalMobile":
                if(new ApplicationCapabilities(App.getAppContext()).isCallToggleSupported()) {
                    actionsList.add(Call.CALL_ACTION_TOGGLE_TERMINAL);
                }
                break;
            case "startRecord":
                actionsList.add(Call.CALL_ACTION_STARTRECORD);
                break;
            case "stopRecord":
                actionsList.add(Call.CALL_ACTION_STOPRECORD);
                break;
            default:
                Logger.d("action GSM call discarded. " + action);
            }
        }
        /*set me in parties lists*/

        if (this.conference && this.conferenceMaster) {
            for (Party p : this.callParties) {
                if (p.restUri != null) {   //a party may have no rest uri
                    p.isMyself = (p.restUri.equals(party));
                }
            }
        }


    }

    public String getRestUri() {
        return restUri;
    }
}
