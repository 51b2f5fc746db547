package com.galvevik.vera.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galvevik.vera.core.device.USSDSender;

/**
 * Hands an SMS over to the device's messaging app.
 */
public class SMSSender {

    /**
     * Same test as for USSD: a phone radio and airplane mode off.
     */
    public static boolean smsPossible(Context context) {
        return new USSDSender().isUSSDCapable(context);
    }

    /**
     * Opens the messaging app on a new message to number.
     */
    public static void sendSMS(Context context, String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e("Cannot start SMS app ", e);
        }
    }
}
