/*
 * Static helpers around the system TelephonyManager. They register and unregister a caller's
 * PhoneStateListener for call-state changes, and report whether a cellular call is active.
 */
package com.galvevik.vera.core.device;

import android.content.Context;
import android.os.Binder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.galvevik.vera.App;
import com.galvevik.vera.utils.Logger;

public class NativeGSMCallListener {

    /**
     * Failures, including a missing telephony service, are logged and not rethrown, so the caller
     * cannot tell whether registration succeeded.
     */
    public static void addPhoneStateListener(PhoneStateListener listener) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Logger.e("Unexpected Error. GSM Phone listener cannot be installed. " + e.getMessage());
        }
    }

    public static void destroy(PhoneStateListener listener) {
        if (listener == null) {
            Logger.w("Unexpected. Cannot remove GSM Phone listener. listener = null. ");
            return;
        }

        try {
            Binder.clearCallingIdentity();
            TelephonyManager telephonyManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE removes every event subscription for this listener. Any exception is
            // logged and swallowed.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        } catch (SecurityException e) {
            Logger.w("Security Exception " + e.getMessage());
        } catch (Exception e) {
            Logger.w("Unexpected exception " + e.getMessage());
        }
        Logger.d("Stop Listenening phoneState");
    }

    /**
     * Check if a native GSM call is ongoing at calling the function
     */
    public static boolean hasCallOngoing() {
        TelephonyManager telephonyManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both count as ongoing; without a telephony service the result is
        // false.
        boolean hasOngoingCall = telephonyManager != null
                && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        Logger.i("GSM ongoing call detected ? " + hasOngoingCall);
        return hasOngoingCall;
    }

}
