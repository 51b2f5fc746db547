/*
 * Reads and writes the app's user preferences, all kept in one private SharedPreferences file,
 * through static getter and setter pairs keyed by the private constants. Most setters use apply,
 * which writes asynchronously. The secure-call setters, the GSM callback setter and the softphone
 * home-network and roaming setters use commit and return whether the write succeeded; the last
 * three then resend the network state through NetworkStateSender. The has and exists methods tell
 * whether a key was ever written, separately from its value. Report-on-demand mode expires 24
 * hours after it was enabled, which is checked only when isReportOnDemand is read.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.graphics.Point;

import com.galvevik.vera.core.NetworkStateSender;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

public class Settings {
    private static final String ANALYTICS_ALLOWED = "analyticsAllowed";
    private static final String OVERLAY_CALL_BUTTON_ALLOWED = "overlayCallButtonPreference";
    private static final String SECURE_CALLS_ON_WIFI = "SecureCallsOnWifi";
    private static final String SECURE_CALL_ON_4G = "SecureCallOn4G";
    private static final String USE_CALLBACK_OVER_GSM = "callBackOnGSM";
    private static final String SOFPTHONE_OVER_HOME_NETWORK = "SoftphoneOverHomeNetwork";
    private static final String SOFPTHONE_OVER_ROAMING = "SoftphoneOverRoaming";
    private static final String SECURE_CALL_FREFERRED_SET = "securePrefferedSet";
    private static final String SOFTPHONE_ON_4G = "softphoneOn4G";
    private static final String SOFTPHONE_ON_WIFI = "softphoneOnWifi";
    private static final String POPUP_SETUP_PRECALLSERVICE_LAST_DISPLAY = "pPrecallLastDisplay";
    private static final String SETTINGS_SHARED_PREFERENCE_FILENAME = "SettingsSharedPreferences";
    private static final String SETTINGS_REPORT_ON_DEMAND_ID = "SettingsReportOnDemandId";
    private static final String SETTINGS_REPORT_ON_DEMAND_TIMESTAMP = "SettingsReportOnDemandTimestamp";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, computed in long arithmetic.
     */
    private final static long SETTINGS_REPORT_ON_DEMAND_DURATION = 24l * 60l * 60l * 1000l; // 24h
    private static final String PRE_CALL_SERVICE = "preCallService";
    private static final String FLOATING_BUTTON_POSITION = "FLOATING_BUTTON_POSITION";
    private static final String BIOMETRIC_AUTHENTICATION_ALLOWED = "biometricAllowed";
    private static final String BIOMETRIC_LINK_CONFIRMED = "biometricConfirmed";
    private static final String BIOMETRIC_AUTHENTICATION_ON_BOARD_DISPLAYED = "biometricOnBoard";
    private static final String SETTINGS_PREF_THEME = "prefTheme";

    /**
     * Values stored under SETTINGS_PREF_THEME; THEME_APPLICATION is returned when none was saved.
     */
    public static final int THEME_APPLICATION = 1;
    public static final int THEME_BLACK = 2;
    public static final int THEME_WHITE = 3;


    /**
     * Defaults to false when the key was never written.
     */
    public static boolean isOverlayCallButton(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(OVERLAY_CALL_BUTTON_ALLOWED, false);
    }

    public static void setOverlayCallButton(Context context, boolean allowed) {
        context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putBoolean(OVERLAY_CALL_BUTTON_ALLOWED, allowed)
                .apply();
    }

    /**
     * Unlike most flags here, this one defaults to true when the key is absent.
     */
    public static boolean isAnalyticsAllowed(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(ANALYTICS_ALLOWED, true);
    }

    public static void setAnalyticsAllowed(Context context, boolean allowed) {
        context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putBoolean(ANALYTICS_ALLOWED, allowed)
                .apply();
    }
    public static boolean isPreferredSecureCallsOn4G(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(SECURE_CALL_ON_4G, false);
    }

    /**
     * commit writes synchronously and returns whether the write reached storage; that result is
     * passed back to the caller.
     */
    public static boolean setPreferredSecureCallsOn4G(Context context, boolean allowed) {
        boolean success = context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putBoolean(SECURE_CALL_ON_4G, allowed)
                .commit();
        return success;
    }

    public static boolean isPreferredSecureCallsOnWifi(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(SECURE_CALLS_ON_WIFI, false);
    }

    public static boolean setPreferredSecureCallsOnWifi(Context context, boolean allowed) {
        boolean success = context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putBoolean(SECURE_CALLS_ON_WIFI, allowed)
                .commit();
        return success;
    }
    /**
     * Reports whether the key exists at all, so callers can tell an explicit false from a value
     * never set, since the getter returns false in both cases.
     */
    public static boolean doesSecureCall4gExist(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .contains(SECURE_CALL_ON_4G);
    }
    public static boolean doesSecureCallWifiExist(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .contains(SECURE_CALLS_ON_WIFI);
    }

    public static boolean isGSMCallBackActivated(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(USE_CALLBACK_OVER_GSM, false);
    }

    /**
     * The network state is resent only after a successful commit, so a failed write does not
     * announce a setting that was not saved.
     */
    public static boolean setGSMCallBackActivated(Context context, boolean activated) {
        boolean success = context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putBoolean(USE_CALLBACK_OVER_GSM, activated)
                .commit();

        // Send the network state since the GSM callback setting changed
        if (success) {
            NetworkStateSender networkStateSender = new NetworkStateSender(context);
            networkStateSender.sendNetworkState();
        }
        return success;
    }

    public static boolean isSoftphoneOverHomeNetwork(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(SOFPTHONE_OVER_HOME_NETWORK, false);
    }

    /**
     * Same commit-then-resend pattern as setGSMCallBackActivated, for the home-network flag.
     */
    public static boolean setSoftphoneOverHomeNetwork(Context context, boolean activated) {
        boolean success = context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                        edit()
                .putBoolean(SOFPTHONE_OVER_HOME_NETWORK, activated)
                .commit();

        // Inform if softphone call are allowed via home network
        if (success) {
            NetworkStateSender networkStateSender = new NetworkStateSender(context);
            networkStateSender.sendNetworkState();
        }
        return success;
    }

    public static boolean hasSoftphoneOverHomeNetwork(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .contains(SOFPTHONE_OVER_HOME_NETWORK);
    }
    public static boolean isSoftphoneOverRoaming(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(SOFPTHONE_OVER_ROAMING, false);
    }

    /**
     * Same commit-then-resend pattern, for the roaming flag.
     */
    public static boolean setSoftphoneOverRoaming(Context context, boolean activated) {
        boolean success = context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                        edit()
                .putBoolean(SOFPTHONE_OVER_ROAMING, activated)
                .commit();

        // Inform if softphone call are allowed via roaming
        if (success) {
            NetworkStateSender networkStateSender = new NetworkStateSender(context);
            networkStateSender.sendNetworkState();
        }
        return success;
    }

    public static boolean hasSoftphoneOverRoaming(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .contains(SOFPTHONE_OVER_ROAMING);
    }

    /**
     * Like doesSecureCall4gExist, this separates never set from false.
     */
    public static boolean isSettingSoftphoneOn4GExists(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .contains(SOFTPHONE_ON_4G);
    }
    /**
     * The value is read twice, once for the log line and once to return, and both reads default to
     * false.
     */
    public static boolean isPreferedSoftphoneOn4G(Context context) {
        Logger.i(" ? " + context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(SOFTPHONE_ON_4G, false));

        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(SOFTPHONE_ON_4G, false);
    }

    /**
     * Uses apply, so no success value is available and no network state is sent, unlike the
     * secure-call and home-network setters.
     */
    public static void setPreferedSoftphoneOn4G(Context context, boolean allowed) {
        context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putBoolean(SOFTPHONE_ON_4G, allowed)
                .apply();
    }

    public static boolean isSettingSoftphoneOnWifiExists(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .contains(SOFTPHONE_ON_WIFI);
    }

    public static boolean isPreferedSoftphoneOnWifi(Context context) {

        Logger.i(" ? " + context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(SOFTPHONE_ON_WIFI,false));
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(SOFTPHONE_ON_WIFI,false);
    }

    /**
     * Same apply-only behaviour as setPreferedSoftphoneOn4G.
     */
    public static void setPreferedSoftphoneOnWifi(Context context, boolean allowed) {
        context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putBoolean(SOFTPHONE_ON_WIFI, allowed)
                .apply();

    }

    /**
     * Adds the number to the saved set when secureCalls is true and removes it otherwise. Numbers
     * are compared as exact strings, so two differently formatted forms of one number are separate
     * entries.
     */
    public static void setContactSecureCallPreferred(Context context, String  contactNumber, boolean secureCalls) {

        Set<String> strings = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                getStringSet(SECURE_CALL_FREFERRED_SET, new HashSet<>());
        // Copied before changing because Android forbids modifying the set returned by
        // getStringSet and may not persist changes made to it. Adding a number already present or
        // removing an absent one still rewrites the same set.
        Set<String> newString = new HashSet<>(strings);

        if (secureCalls) {
            newString.add(contactNumber);

           context
                   .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                   edit()
                   .putStringSet(SECURE_CALL_FREFERRED_SET, newString)
                   .apply();
        } else {

          newString.remove(contactNumber);

          context
                  .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                          edit()
                  .putStringSet(SECURE_CALL_FREFERRED_SET, newString)
                  .apply();
         }
    }

   /**
    * True only when this exact string was stored by setContactSecureCallPreferred; an empty set
    * stands in when nothing was saved.
    */
   public static boolean getContactSecureCallPreferred(Context context, String contactNumber) {
       Set<String> strings = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
               getStringSet(SECURE_CALL_FREFERRED_SET, new HashSet<>());

       return strings.contains(contactNumber);
   }

    /**
     * Null when no id was stored or after report-on-demand has been disabled.
     */
    public static String getReportOnDemandId(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getString(SETTINGS_REPORT_ON_DEMAND_ID, null);
    }

    /**
     * 0 means not enabled; isReportOnDemand treats any value that is not positive as off.
     */
    private static long getReportOnDemandTimestamp(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getLong(SETTINGS_REPORT_ON_DEMAND_TIMESTAMP, 0);
    }

    /**
     * Enabling stamps the current time and stores reportId only when it is non-null, so an earlier
     * id is kept when null is passed. Disabling removes both keys. The method always returns true.
     */
    public static boolean enableReportOnDemand(Context context, boolean enabled, String reportId) {
        long now = System.currentTimeMillis();
        if (enabled) {
            context
                    .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                    edit()
                    .putLong(SETTINGS_REPORT_ON_DEMAND_TIMESTAMP, now)
                    .apply();
            if (reportId != null) {
                context
                        .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                        edit()
                        .putString(SETTINGS_REPORT_ON_DEMAND_ID, reportId)
                        .apply();
            }
        } else {
            context
                    .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                    edit()
                    .remove(SETTINGS_REPORT_ON_DEMAND_TIMESTAMP)
                    .apply();
            context
                    .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                    edit()
                    .remove(SETTINGS_REPORT_ON_DEMAND_ID)
                    .apply();
        }
        return true;
    }

    /**
     * Switches itself off when read after the duration has passed. For example, enabled at time T
     * and read at T + 25h, the difference of 90,000,000 ms exceeds 86,400,000, so both keys are
     * removed and false is returned; read at T + 23h it stays true.
     */
    public static boolean isReportOnDemand(Context context) {
        long timestamp = getReportOnDemandTimestamp(context);

        if (timestamp > 0) {
            long now = System.currentTimeMillis();

            // Not more than 24 hours
            if (now - timestamp > SETTINGS_REPORT_ON_DEMAND_DURATION) {
                enableReportOnDemand(context, false, null);
                return false;
            } else {
                return true;
            }
        }
        // Also clears the id when no timestamp is stored, so an id left behind without a timestamp
        // is removed.
        enableReportOnDemand(context, false, null);
        return false;
    }

    public static void setPreCallService(Context context, boolean activated) {
        context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PRE_CALL_SERVICE, activated)
                .apply();
    }

    /**
     * Tells whether the user ever made a choice, independent of the value isPreCallService
     * returns.
     */
    public static boolean isPreCallServiceHasBeenSet(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .contains(PRE_CALL_SERVICE);
    }

    public static boolean isPreCallService(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(PRE_CALL_SERVICE, false);
    }

    /**
     * Stored as Gson JSON of the Point's fields.
     */
    public static void setFloatingButtonPosition(Context context, Point point) {
        String stringPoint = new Gson().toJson(point);
        context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .edit()
                .putString(FLOATING_BUTTON_POSITION, stringPoint)
                .apply();
    }

    public static Point getFloatingButtonPosition(Context context) {
        String stringPoint = context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getString(FLOATING_BUTTON_POSITION, null);

        // Gson returns null for a null string, so this is null until a position has been saved.
        return new Gson().fromJson(stringPoint, Point.class);
    }


    public static void setPreferedTheme(Context context, int theme) {
        context.
                getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putInt(SETTINGS_PREF_THEME, theme)
                .apply();
    }

    /**
     * Falls back to THEME_APPLICATION when no theme was saved.
     */
    public static int getPreferedTheme(Context context) {
        int theme = context.
                getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getInt(SETTINGS_PREF_THEME, Settings.THEME_APPLICATION);
        return theme;
    }

    /**
     * Time in milliseconds of the last promotion display, or 0 if it was never recorded.
     */
    public static long getPromotingPreCallServiceLastDisplay(Context context) {
        return context.
                getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getLong(POPUP_SETUP_PRECALLSERVICE_LAST_DISPLAY, 0);
    }

    /**
     * Stamps the current time rather than a value supplied by the caller.
     */
    public static void setPromotingPrecallServiceLastDisplay(Context context) {
        context.
                getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(POPUP_SETUP_PRECALLSERVICE_LAST_DISPLAY, System.currentTimeMillis())
                .apply();
    }

    /**
     * Defaults to false until explicitly allowed.
     */
    public static boolean isBiometricAuthenticationAllowed(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(BIOMETRIC_AUTHENTICATION_ALLOWED, false);
    }

    public static void setBiometricAuthenticationAllowed(Context context, boolean allowed) {
        context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putBoolean(BIOMETRIC_AUTHENTICATION_ALLOWED, allowed)
                .apply();
    }

    public static boolean isBiometricOnBoardDisplayed(Context context) {
        return context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(BIOMETRIC_AUTHENTICATION_ON_BOARD_DISPLAYED, false);
    }

    /**
     * The argument is stored as given, so passing false resets the flag.
     */
    public static void setBiometricOnBoardDisplayed(Context context, boolean allowed) {
        context
                .getSharedPreferences(SETTINGS_SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE).
                edit()
                .putBoolean(BIOMETRIC_AUTHENTICATION_ON_BOARD_DISPLAYED, allowed)
                .apply();
    }

}
