/*
 * Handles the server's reply to a toggle-established request. It parses the JSON, looks up the
 * call by id in CallState, and after a 200 ms delay on the main thread places a new outgoing call
 * to numberToBeDialed with the call's contact. A deflectTo of "GSM" (any case) gives a native
 * call; any other value or null gives a softphone call. Every failed check only logs and returns.
 */
package com.galvevik.vera.core.models.calls;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

public class ToggleEstablish {
    /**
     * Gson target; the field names match the reply's JSON keys.
     */
    static class ToggleTo {
        public String numberToBeDialed = null;
        public String deflectTo = null;
    }
    public static void toogle(final String callId,String response){
        if(TextUtils.isEmpty(response)){
            Logger.w("Toggle establish. Response empty. Cannot proceed.");
            return;
        }
        ToggleTo json;
        try {
            Gson gson = new Gson();
            json = gson.fromJson(response,ToggleTo.class);
        }
        
        catch(Exception e){
            Logger.w("Unexpected. Invalid Json. Cannot parse. " + response);
            return;
        }
        // The lookup comes after parsing, so an unparseable body is rejected before call state is
        // touched.
        final Call call = CallState.initialize().getCall(callId);
        if(call == null) {
            Logger.w("Call " + callId + " has been destroyed ?. This is unexpected.");
            return;
        }
        if(json == null || TextUtils.isEmpty(json.numberToBeDialed)) {
            Logger.w("Call " + callId + " Cannot toggle. numberToBeDialed is null or empty!");
            return;
        }
        final ToggleTo toggleTo = json;
        final  Contact c = call.getContact();
        try {
            //short delay before placing the outgoing call
            Handler h = new Handler(Looper.getMainLooper());
            // The contact is captured now, when the response arrives. The new call is always
            // marked internal and unsecured, whatever the original call was.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if("GSM".equalsIgnoreCase(toggleTo.deflectTo)) {
                        CallMaker.getInstance().makeNativeCall(CallLocal.createOutgoingCall(toggleTo.numberToBeDialed,Call.TYPE_DESTINATION_INTERNAL,c,false));
                    }
                    else {
                        CallMaker.getInstance().makeSoftphoneCall(CallLocal.createOutgoingCall(toggleTo.numberToBeDialed,Call.TYPE_DESTINATION_INTERNAL,c,false));
                    }
                }
            },200);
        }
        catch (Exception e){
            Logger.e("Unexpected, ",e);
        }
    }
}
