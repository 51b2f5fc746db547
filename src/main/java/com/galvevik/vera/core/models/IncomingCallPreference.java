/*
 * Works out which channel should ring for incoming calls and posts that choice to the server's
 * IncomingCallPreference endpoint as a small JSON body. The choice is "S" (softphone), "G" (GSM)
 * or "NONE", with a strict flag. The rules run in a fixed order, and a later rule can overwrite an
 * earlier one. First the softphone-settings capability is checked. Then comes the profile's GSM
 * permission. An ongoing call then overrides what was chosen. If nothing is chosen yet, the user's
 * network preferences and the current data network decide. "NONE" is sent as the last resort. The
 * POST result is only logged.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.core.device.NativeGSMCallListener;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;

public class IncomingCallPreference {

    /**
     * Values placed in the "preference" field; NONE is sent when neither channel can take a call.
     */
    private static final String PREF_SOFTPHONE = "S";
    private static final String PREF_GSM = "G";
    private static final String PREF_NOTHING = "NONE";

    /**
     * Filled by String.format through the %1$s slot. The strict variant is used only when GSM is
     * forbidden or a call is already in progress.
     */
    private static final String TEMPLATE_JSON = "{\"preference\": \"%1$s\", \"strict\": false}";
    private static final String TEMPLATE_JSON_STRICT = "{\"preference\": \"%1$s\", \"strict\": true}";

    /**
     * Sends the incoming call preference (softphone, GSM or none) to the server,
     * based on the user profile, the ongoing calls and the current data network.
     */
    public static void sendPreference(Context context) {

        String url = ConstsRest.V2_BASE_SERVICE + "IncomingCallPreference";
        
        
        ApplicationCapabilities capabilities = new ApplicationCapabilities(context);
        // Returns before any body is built, so no request is sent at all when the capability is
        // absent.
        if (!capabilities.isSoftphoneSettingsV2Supported()) {
            //Should not receive incomingcallpref.
            Logger.w("Capability softphoneSettingsV2 is not supported. Should not receive notification about it. Discard");
            return;
        }

        String jsonBody = null;
        
        UserProfile userProfile = UserProfile.getCurrent();
        // Defaults to true, so with no current profile the decision falls through to the
        // network-based rules.
        boolean isGsmAllowed = true;
        if (userProfile != null) {
            isGsmAllowed = userProfile.isGSMAllowed;            
        }

        ConnectivityReceiver.DataNetworkState dns = ConnectivityReceiver.getDataNetworkState(); 
        Logger.i("isWifi ?" + dns.isWifi + " is4G ?" + dns.is4G);
        
        // With GSM forbidden, the body is fixed here: strict softphone on any data network,
        // otherwise NONE. This also skips the later preference block, though an ongoing call below
        // can still replace it.
        if (!isGsmAllowed) {
            if (dns.isDataNetwork) {
                jsonBody = String.format(TEMPLATE_JSON_STRICT, PREF_SOFTPHONE);
            }
            else {
                Logger.w("Cannot receive any incoming call. No GSM allowed and no data network");
                jsonBody = String.format(TEMPLATE_JSON, PREF_NOTHING);
            }
        }

        /*
         * This part check if a call local or gsm is ongoing. If this is the case
         * send a strict preference.
         */
        if (NativeGSMCallListener.hasCallOngoing()) {

            Logger.i("Call GSM ongoing. Force incoming to GSM.");
            // An ongoing GSM call replaces whatever was chosen above, even the GSM-forbidden
            // choice, with a strict GSM preference.
            jsonBody = String.format(TEMPLATE_JSON_STRICT, PREF_GSM);
        }
        else if (PhoneControls.getInstance().hasLocalCalls()) {
            
            Logger.i("Call Softphone ongoing. Force incoming to Softphone.");
            // Reached only when no GSM call is ongoing; a local softphone call forces a strict
            // softphone preference.
            jsonBody = String.format(TEMPLATE_JSON_STRICT, PREF_SOFTPHONE);
        }

        if (jsonBody == null) {

            // Example: with "prefer softphone on Wi-Fi" set and dns.isWifi true, the body is
            // {"preference": "S", "strict": false}. Without a matching preference, a cellular
            // network gives "G".
            if ((Settings.isPreferedSoftphoneOn4G(context) && dns.is4G) || (Settings.isPreferedSoftphoneOnWifi(context) && dns.isWifi)) {
                jsonBody = String.format(TEMPLATE_JSON, PREF_SOFTPHONE);
            }
            else if (dns.isCellular) {
                jsonBody = String.format(TEMPLATE_JSON, PREF_GSM);
            }
            else {
                
                // Last fallback: softphone only when stored credentials have a non-empty device
                // password and Wi-Fi or 4G is up; otherwise jsonBody stays null.
                Credentials.SoftphoneCredentials softphoneCredentials = new Credentials().getSoftphoneCredentials(context.getApplicationContext());
                if (softphoneCredentials != null && !TextUtils.isEmpty(softphoneCredentials.devicePassword)) {
                    if (dns.isWifi || dns.is4G) {
                        jsonBody = String.format(TEMPLATE_JSON, PREF_SOFTPHONE);
                    }
                }
            }
        }
        // Null here means no rule matched, so the server is told explicitly that no incoming call
        // can be received.
        if (jsonBody == null) {
            Logger.w("Cannot receive any incoming call. no softphone and no cellular network");
            jsonBody = String.format(TEMPLATE_JSON, PREF_NOTHING);
        }

        RestCallback callback = new RestCallback(false) {

            @Override
            public void onSuccess(Reader reader) {

                Logger.d("On success");
            }

            @Override
            public void onError(Exception exception) {

                Logger.w("Excpetion sending incoming call preference " + exception.getMessage());
            }
        };

        // Fire-and-forget POST with no query parameters; a failure is only logged, and nothing
        // retries it.
        RestClient.getInstance().executePost(context, url, null, jsonBody, callback);
    }

}
