/*
 * Keeps the device's connectivity state in static flags and reacts to connectivity broadcasts by
 * calling whiteLogin when data comes back after an outage of at least 10 seconds. computeState
 * fills the flags from ConnectivityManager and TelephonyManager; getDataNetworkState refreshes
 * them and copies them into an immutable DataNetworkState. onReceive also refreshes the flags,
 * then compares the time of the last down-event with the current time. The flags are shared by
 * every caller and every receiver instance, while the down-event timestamp belongs to one receiver
 * object.
 */
package com.galvevik.vera.core.device.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.utils.Logger;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Last computed values; computeState sets all of them, isDataNetworkConnected also sets
     * isDataNetwork, and DataNetworkState copies them.
     */
    private static boolean isDataNetwork, isRoaming, isWifi, is4G, isCellular;
    private static long lastComputation = 0;

    /**
     * Leaves every flag unchanged when there is no app context. When data is connected, wifi comes
     * from the active network's type and roaming from the telephony manager. 4G also needs the
     * phone permission and is true only for a connected data state on LTE. Every other branch sets
     * wifi, roaming and 4G to false.
     */
    private static void computeState() {
        Context context = App.getAppContext();

        if (context == null) {
            Logger.w("Cannot retrieve the connectivity state. This is unexpected");
            return;
        }

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // This helper call also writes isDataNetwork itself, so the flag is set twice with the
        // same value.
        isDataNetwork = isDataNetworkConnected();
        isCellular = isCellularNetwork();

        if (isDataNetwork) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isWifi = activeNetwork != null && ConnectivityManager.TYPE_WIFI == activeNetwork.getType();
            if (tm != null) {

                boolean hasPermission = Permission.checkPhonePermission(context);

                isRoaming = tm.isNetworkRoaming();
                if (hasPermission) {
                    is4G = tm.getDataState() == TelephonyManager.DATA_CONNECTED
                            && tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
                } else {
                    is4G = false;
                    Logger.w("Phone Permissions are denied. Cannot detect Network type.");
                }
            }else{
                is4G = false;
                isRoaming = false;
            }
        } else {
            is4G = false;
            isWifi = false;
            isRoaming = false;
        }
    }

    /**
     * True when the device has a phone radio (phone type not NONE) and airplane mode is off. The
     * airplane setting is read only when a radio exists; if it is missing, the error is logged and
     * airplane mode counts as off.
     */
    public static boolean isCellularNetwork() {
        Context context = App.getAppContext();
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null) {
            return false;
        }
        boolean phoneEnabled = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        boolean airplaneModeOn = false;

        if (phoneEnabled) {
            try {
                airplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) != 0;
            } catch (Settings.SettingNotFoundException ex) {
                Logger.e("Unexpected exception detecting airplane mode. No setting found ", ex);
            }
        }

        return (phoneEnabled && !airplaneModeOn);
    }

    /**
     * Besides returning the result, it writes the static isDataNetwork, so calling it changes what
     * a later DataNetworkState reports.
     */
    public static boolean isDataNetworkConnected() {
        Context context = App.getAppContext();
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        isDataNetwork = networkInfo != null && networkInfo.isConnected();
        return isDataNetwork;
    }

    /**
     * Recomputes first, so the returned snapshot reflects the moment of the call; it does not
     * change afterwards.
     */
    public static DataNetworkState getDataNetworkState() {
        computeState();
        return new DataNetworkState();
    }

    /**
     * Starts at 0, so the first up-event this object sees gives the current time minus 0, which is
     * far above 10000, and triggers whiteLogin. As an instance field, it is kept only across
     * broadcasts delivered to the same receiver object.
     */
    private long dataNetworkDownTimestamp = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only the connectivity-change action is handled; other actions are ignored.
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            computeState();
            if (!isCellularNetwork()) {
                Logger.i("RCV Connectivity update. Cellular Network down.");
            }

            if (isDataNetwork) {

                long currentTimestamp = System.currentTimeMillis();

                long oldTimestamp = dataNetworkDownTimestamp;

                // Reset on up-events, so later up-events without a down-event in between never
                // resync. For example, down at t=100000 ms and up at t=105000 ms gives
                // 5000 < 10000, so there is no resync.
                dataNetworkDownTimestamp = Long.MAX_VALUE;

                // For example, down at t=100000 ms and up at t=115000 ms gives 15000, which is not
                // below 10000, so the else branch resyncs.
                if(currentTimestamp - oldTimestamp < 10000){
                    Logger.i("RCV Connectivity update.  Network data up. Was cut for less of 10 seconds. Do nothing");
                }else{
                    Logger.i("RCV Connectivity update.  Network data up. Resync - Send whiteLogin");
                    Credentials.SessionCredentials sessionCredentials = (new Credentials()).getSessionCredentials(context);

                    if(sessionCredentials.getAdditionalErrorCode() == Integer.MIN_VALUE){
                        sessionCredentials.setAdditionalErrorCode(-1);
                    }

                    ((App) context.getApplicationContext()).getAuthentication().whiteLogin();
                }
            } else {
                // Each down-event overwrites the timestamp, so the gap is measured from the latest
                // down-event.
                dataNetworkDownTimestamp = System.currentTimeMillis();
                Logger.i("RCV Connectivity update. Network data down." + dataNetworkDownTimestamp);
            }
        }
    }

    /**
     * Field initialisers copy the static flags when the object is built, making it a fixed
     * snapshot; the package-private constructor leaves getDataNetworkState as the way in for other
     * packages.
     */
    public static class DataNetworkState {
        public final boolean isDataNetwork = ConnectivityReceiver.isDataNetwork;
        public final boolean isWifi = ConnectivityReceiver.isWifi;
        public final boolean isRoaming = ConnectivityReceiver.isRoaming;
        public final boolean is4G = ConnectivityReceiver.is4G;
        public final boolean isCellular = ConnectivityReceiver.isCellular;

        DataNetworkState() {
        }

        @NonNull
        @Override
        public String toString() {
            // Appends each flag to Object's default identity string.
            return super.toString()
                    .concat(" isDataNetwork: " + isDataNetwork)
                    .concat(" isCellular: " + isCellular)
                    .concat(" isWifi: " + isWifi)
                    .concat(" is4G: " + is4G)
                    .concat(" isRoaming: " + isRoaming);
        }
    }
}
