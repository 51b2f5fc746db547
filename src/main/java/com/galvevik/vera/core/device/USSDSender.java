/*
 * Checks whether the device can currently dial a USSD code, and dials it by sending a call intent
 * to the platform telephony package.
 */
package com.galvevik.vera.core.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvevik.vera.utils.Logger;

public class USSDSender {

    private Context context;

    public boolean isUSSDCapable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // isSmsCapable
        final boolean isSmsCapable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        // isAirplaneModeOn
        boolean isAirplaneModeOn = false;
        if (isSmsCapable) {
            try {
                // If the airplane setting is missing, the exception is logged and airplane mode is
                // treated as off.
                isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON) != 0;
            } catch (Settings.SettingNotFoundException e) {
                Logger.e("Error detecting ariplane mode", e);
            }
        }
        // Equal to isSmsCapable && !isAirplaneModeOn, so the result is true only for a
        // radio-equipped device that is not in airplane mode.
        return !(!isSmsCapable || isAirplaneModeOn);
    }

    /**
     * Starts the USSD code as a call through the system telephony package
     */
    public boolean startUSSDCall(Context context, String ussd) {
        boolean ok = false;
        try {
            // Encoding turns '#' into "%23", which a tel: URI needs, while '*' is kept. For
            // example, "*100#" becomes "tel:*100%23".
            String encodedHash = Uri.encode(ussd);
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + encodedHash));
            // NEW_TASK lets a context that is not an Activity start the call screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The call intent is pinned to the system telephony package, whose name differs from
            // Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setPackage("com.android.server.telecom");
            } else {
                intent.setPackage("com.android.phone");
            }
            // Returns true only when the pinned package resolves the intent and startActivity did
            // not throw. A SecurityException, for example when CALL_PHONE is not granted, is
            // caught and gives false.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                ok = true;
            }
        } catch (Exception e) {
            Logger.e("Cannot start native USSD call ", e);
        }
        Logger.out("USSD call started ");
        return ok;
    }
}
